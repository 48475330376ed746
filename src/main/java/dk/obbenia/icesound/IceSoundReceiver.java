/*
 * Receives the package's broadcasts for applying a preset, querying the current preset and
 * starting the TCP server, and hands each one to the owning IceSoundService. The constructor
 * registers the receiver on the application context, so it is live as soon as it is built and
 * stays live until unregister is called. Apply and query write their answers into the broadcast
 * result extras, which an ordered-broadcast sender reads back.
 */
package dk.obbenia.icesound;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import dk.obbenia.icesound.util.Logger;

public class IceSoundReceiver extends BroadcastReceiver {
	
	/**
	 * Passed as the broadcast permission at registration, so intents are delivered here only from
	 * senders holding this permission.
	 */
	private static String permission = "dk.obbenia.icesound.MODIFY_AUDIO_SETTINGS"; 
	private static String intentApplyPreset = "dk.obbenia.icesound.APPLY_PRESET";
	private static String intentQueryPreset = "dk.obbenia.icesound.QUERY_PRESET";
	private static String intentStartTcpServer = "dk.obbenia.icesound.START_TCP_SERVER";
	/**
	 * Codes stored under "result". Query always reports ERROR_OK, while apply passes on whatever
	 * applyPreset returns.
	 */
	public static int ERROR_OK = 0;
	public static int ERROR_UNAVAILABLE = -1;
	public static int ERROR_NOPRESET = -2;
	
	private IceSoundService iceSoundService;
    private Logger logger;
    private Context context;
		
	public IceSoundReceiver(IceSoundService iceSoundService) {
		this.iceSoundService = iceSoundService;
		this.logger = iceSoundService.getLogger();
		this.context = iceSoundService.getApplicationContext();
		
		// Register receiver for all intents from other components/apps
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(intentApplyPreset);
		intentFilter.addAction(intentQueryPreset);
		intentFilter.addAction(intentStartTcpServer);
		
		context.registerReceiver(this, intentFilter,permission,null);
	}

	/**
	 * Uses the same application context that registered the receiver in the constructor.
	 */
	public void unregister() {
		context.unregisterReceiver(this);
	}
	
	private void onReceiveApplyPreset (Context context, Intent intent) {
		// Missing extras arrive as -1, so applyPreset receives -1 for any mode or path the sender
		// left out.
		int mode = intent.getIntExtra("mode",-1);
		int path = intent.getIntExtra("path",-1);
		logger.d("Received " + intent.getAction() + ", mode=" + mode + ", path=" + path);

		// Set result code to RESULT_OK indicating operation completed successfully
		Bundle resExtras = getResultExtras(true);
		int res = iceSoundService.applyPreset(mode, path);
		resExtras.putInt("result", res);
		setResultCode(Activity.RESULT_OK);
	}

	private void onReceiveQueryPreset (Context context, Intent intent) {
		logger.d("Received " + intent.getAction());

		// getResultExtras(true) creates an empty bundle if the sender supplied none, so the putInt
		// calls never meet a null bundle.
		Bundle resExtras = getResultExtras(true);
		resExtras.putInt("mode",iceSoundService.getCurrentMode());
		resExtras.putInt("path",iceSoundService.getCurrentPath());
		resExtras.putInt("result",ERROR_OK);
		setResultCode(Activity.RESULT_OK);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// ApplyPreset
		if (intentApplyPreset.equals(action)) {
			onReceiveApplyPreset (context, intent);
			return;
		}
		
		// QueryPreset
		if (intentQueryPreset.equals(action)) {
			onReceiveQueryPreset (context, intent);
			return;
		}
		
		if (intentStartTcpServer.equals(action)) {
			iceSoundService.startTcpServer();
			return;
		}

		// Reached only when none of the three actions matched; the filter admits just those three,
		// so this logs an unexpected delivery.
		logger.e("Received unhandled intent: action=" + action);
		
	}

}
