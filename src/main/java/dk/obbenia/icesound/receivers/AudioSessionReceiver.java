/*
 * Starts IceSoundService on every broadcast it receives, without reading the intent; a start
 * request to an already running service reaches that same instance.
 */
package dk.obbenia.icesound.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dk.obbenia.icesound.IceSoundService;

public class AudioSessionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent startServiceIntent = new Intent(context, IceSoundService.class);
		context.startService(startServiceIntent);
	}

}
