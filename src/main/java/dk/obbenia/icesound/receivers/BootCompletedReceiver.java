/*
 * Starts IceSoundService once the device reports boot completed, logging receipt of the broadcast
 * under the "ObbeNia" tag.
 */
package dk.obbenia.icesound.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dk.obbenia.icesound.IceSoundService;

public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("ObbeNia", "Got boot completed intent");
		context.startService(new Intent(context, IceSoundService.class));
	}

}
