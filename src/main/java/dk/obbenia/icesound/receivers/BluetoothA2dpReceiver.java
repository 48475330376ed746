/*
 * Tracks Bluetooth A2DP audio connections and reports them to IceSoundService through its
 * a2dpConnected and a2dpDisconnected callbacks. The constructor asks the default adapter for an
 * A2DP profile proxy, which arrives later in onServiceConnected. Until then, and after
 * onServiceDisconnected, onReceive ignores connection broadcasts, because it needs the proxy to
 * list connected devices. register and unregister attach and detach the receiver on the service,
 * and unregister also releases the proxy.
 */
package dk.obbenia.icesound.receivers;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import dk.obbenia.icesound.IceSoundService;
import dk.obbenia.icesound.util.Logger;

import java.util.List;

public class BluetoothA2dpReceiver extends BroadcastReceiver implements BluetoothProfile.ServiceListener {

	private Logger logger;
	private IntentFilter intentFilter;
	/**
	 * Empty means no active device; it is set only when onServiceConnected finds a device already
	 * connected, since connection broadcasts pass null.
	 */
	private String activeDeviceAddress = "";
	private IceSoundService iceSoundService;
	private BluetoothProfile bluetoothProfile;

	public BluetoothA2dpReceiver(IceSoundService iceSoundService) {
		this.intentFilter = new IntentFilter();
		this.iceSoundService = iceSoundService;
		this.logger = iceSoundService.getLogger();

		intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);

 		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The proxy is delivered asynchronously to onServiceConnected on this listener, so
		// bluetoothProfile is still null when the constructor returns.
		adapter.getProfileProxy(iceSoundService, this, BluetoothProfile.A2DP);

		this.logger.v("Bluetooth a2dp receiver constructed");
	}

	public void register() {
		logger.v("Registering bluetooth a2dp receiver");
		this.iceSoundService.registerReceiver(this, intentFilter);
	}

	public void unregister() {
		logger.v("Unregistering bluetooth a2dp receiver");
		this.iceSoundService.unregisterReceiver(this);
		if (bluetoothProfile != null)
			BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, bluetoothProfile);
	}

	/**
	 * Compares address strings with equals; a null test or null device address is swapped for a
	 * placeholder, so a null test matches no device that has a real address.
	 */
	private boolean hasDevice(List<BluetoothDevice> devices, String test) {
		//If invalid pointer or illegal address, just use "<no device>"
		if (null == test)
			test = "<no device>";
		
		for (BluetoothDevice device : devices) {
			/* Do not compare by address directly, instead use equals() */
			String addr = device.getAddress();
			if (null == addr)
				addr = "<invalid address>";
			if (addr.equals(test))
				return true;
		}

		return false;
	}

	private void a2dpConnected(BluetoothDevice deviceToActivate) {
		if (deviceToActivate != null) {
			activeDeviceAddress = deviceToActivate.getAddress();
		}
		
		iceSoundService.a2dpConnected();
	}

	private void a2dpDisconnected() {
		iceSoundService.a2dpDisconnected();
		activeDeviceAddress = "";
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only connection-state changes are acted on; playing-state broadcasts pass the filter but
		// fall through, and missing extras read as -1, matching no state.
		if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
			int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);
			int previousState = intent.getIntExtra(BluetoothA2dp.EXTRA_PREVIOUS_STATE, -1);
			if (bluetoothProfile!=null) {
				List<BluetoothDevice> devices = bluetoothProfile.getConnectedDevices();
				logger.v("action=" + action + ", state=" + state + ", previousState="+previousState);
				logger.v("Number of bluetooth devices=" + devices.size());

				for(BluetoothDevice device : devices) {
					logger.v("Device: " + device.getName());
				}

				if (BluetoothA2dp.STATE_CONNECTED == state) {
						a2dpConnected(null);
				}

				/*Only treat as disconnected when no device is still reported as connected. */
				if (state == BluetoothA2dp.STATE_DISCONNECTED && devices.size()==0) {
					a2dpDisconnected();
				}
				

			}
		}
	}

	@Override
	public void onServiceConnected(int profile, BluetoothProfile _bluetoothProfile) {
		logger.v("Bluetooth onServiceConnected called");
		bluetoothProfile = _bluetoothProfile;
		// If a device was already connected when the proxy bound, the first one listed becomes the
		// active device.
		List<BluetoothDevice> connectedDevices = bluetoothProfile.getConnectedDevices();
		if (connectedDevices.size() != 0) {
			/*Activate an already connected BT A2DP device. */
			a2dpConnected(connectedDevices.get(0));
		}
	}

	@Override
	public void onServiceDisconnected(int profile) {
		logger.v("Bluetooth onServiceDisconnected");
		// With the proxy gone, onReceive ignores broadcasts until the service binds again.
		bluetoothProfile = null;
	}
}
