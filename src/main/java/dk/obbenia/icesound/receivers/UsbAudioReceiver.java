/*
 * Turns USB audio plug broadcasts into usbaudioConnected and usbaudioDisconnected calls on
 * IceSoundService. The service registers and unregisters the receiver explicitly. The filter
 * admits both the accessory and the device plug actions, but onReceive acts only on the device
 * action. The state field keeps the last plug state read.
 */
package dk.obbenia.icesound.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import dk.obbenia.icesound.IceSoundService;
import dk.obbenia.icesound.util.Logger;

public class UsbAudioReceiver extends BroadcastReceiver {

	private Logger logger;
	private IntentFilter intentFilter;
	private IceSoundService iceSoundService;
	int state;

	public UsbAudioReceiver(IceSoundService iceSoundService) {
		this.intentFilter = new IntentFilter();
		this.iceSoundService = iceSoundService;
		this.logger = iceSoundService.getLogger();

		intentFilter.addAction("android.media.action.USB_AUDIO_ACCESSORY_PLUG");
		intentFilter.addAction("android.media.action.USB_AUDIO_DEVICE_PLUG");

		this.logger.v("usb audio receiver constructed");
	}

	public void register() {
		logger.v("Registering usb audio receiver");
		this.iceSoundService.registerReceiver(this, intentFilter);
	}

	public void unregister() {
		logger.v("Unregistering usb audio receiver");
		this.iceSoundService.unregisterReceiver(this);
	}

	private void usbAudioConnected() {
		iceSoundService.usbaudioConnected();
	}

	private void usbAudioDisconnected() {
		iceSoundService.usbaudioDisconnected();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	
		String action = intent.getAction();

		if (action.equals("android.media.action.USB_AUDIO_DEVICE_PLUG")) {
			// A missing "state" extra defaults to 0 and so counts as a disconnect; values other
			// than 0 and 1 change nothing.
			state = intent.getIntExtra("state", 0);
			// ALSA card and device numbers default to -1 when absent and are only logged here.
			int alsaCard = intent.getIntExtra("card",-1);
			int alsaDevice= intent.getIntExtra("device",-1);
			String headsetName;
			if (alsaCard!=-1 || alsaDevice!=-1)
				headsetName = "card=" + alsaCard + ";device=" + alsaDevice;

			logger.v("action=" + action + ", state=" + state);
			logger.v("Number of  alsaCard=" + alsaCard);
			logger.v("Number of   alsaDevice=" + alsaDevice);

			if (state==1)
				usbAudioConnected();

			if (state==0)
				usbAudioDisconnected();

		}
			
	}

	/**
	 * Not a framework callback here; each call reports a connection to the service whatever the
	 * last plug state was.
	 */
	public void onServiceConnected(int profile) {
		logger.v("usbaudio onServiceConnected called");
		usbAudioConnected();
	}

	/**
	 * Only logs; the service is not told of any disconnect.
	 */
	public void onServiceDisconnected(int profile) {
		logger.v("usbaudio onServiceDisconnected");
		
	}
}
