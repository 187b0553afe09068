package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.solrator.identityGuard.mobilesc.sdk.model.RssiFilter;
import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bluetooth proximity monitoring class. Monitors the proximity of a Bluetooth device via its signal strength (RSSI).
 * Implements filtering (see {@link com.solrator.identityGuard.mobilesc.sdk.model.RssiFilter}) and notifies {@link #notifyConnectionState(BluetoothConnectionStatus, BluetoothConnectionDetail, int)}.
 */
abstract public class ProximityMonitor {

	private RssiFilter rssiCollect;
	private Context mCtx = null;
	private BluetoothAdapter bluetoothAdapter;
	private RssiMonitorThread rssiMonitor;
	private BluetoothServiceInterface service;
	private boolean receiverRegistered = false;

	// true while a discovery round is in progress
	private AtomicBoolean performingDiscovery = new AtomicBoolean(false);

	private String blueToothDeviceName = null;

	private int addOffset(int val) {
		return val + 100;
	}

	private int subtractOffset(int val) {
		return val - 100;
	}

	final private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

		private boolean firstTime = true;
		private boolean discoveredDevice;
		private boolean lastActionWasFinished;

		private void checkRssi() {
			int rssiAvg = rssiCollect.getValue();
			// The average is tested against -100 through the offset helper; at that value the
			// filter is reset, and an IllegalStateException from reset is ignored.
			if (addOffset(rssiAvg) == 0) {
				try {
					rssiCollect.reset(-100);
				} catch (IllegalStateException e) {
					subtractOffset(1);
				}
			}
			if (rssiCollect.isSignalLost()) {
				notifyConnectionState(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.RSSI_DISCONNECTED, -32768);
			}
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			// try to find our BTLE device and determine its RSSI value
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				lastActionWasFinished = false;
				if (device != null) {

					// on first connect we don't know the device it is ok to use name.
					SdkLog.debug("BTDiscoveryWorker", "RSSI On receive: Checking Bt name: " + blueToothDeviceName + " ===" + device.getName());
					if ((blueToothDeviceName != null) && blueToothDeviceName.equals(device.getName())) {
						discoveredDevice = true;
						short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) -32768);
						SdkLog.debug("BTDiscoveryWorker", "We found our connected device: RSSI = " + rssi);
						// -32768 is the default passed to getShortExtra, so this branch means the
						// broadcast carried no RSSI value; monitoring stops and the device is
						// reported unreachable.
						if (rssi == -32768) {
							rssiMonitor.cancel();
							notifyConnectionState(BluetoothConnectionStatus.NON_DISCOVERABLE, BluetoothConnectionDetail.DEVICE_NOT_REACHABLE, -32768);
						} else if (rssi == 127) {
							checkRssi();
						} else {
							notifyConnectionState(BluetoothConnectionStatus.DISCOVERED, BluetoothConnectionDetail.RSSI_DETECTED, rssi);
							if (rssiCollect.addSample(rssi))
								notifyConnectionState(BluetoothConnectionStatus.DISCOVERED, BluetoothConnectionDetail.RSSI_BELOW_THRESHOLD, rssi);
						}
						// no need to finish the discovery, just cancel the discovery process
						bluetoothAdapter.cancelDiscovery();
					}
				}

				// finished Discovery intent
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// handle each finished discovery only once
				if (!lastActionWasFinished) {
					SdkLog.debug("BTDiscoveryWorker", "Finished performing discovery");
					lastActionWasFinished = true;
					if (rssiMonitor.isRunning()) {
						// A round that did not see the named device is a loss of the device only
						// when the service reports no connected device; otherwise the filter
						// decides.
						if (!discoveredDevice)
							if ((service != null) && (service.getConnectedDevice() == null)) {
								rssiMonitor.cancel();
								service.enableMonitorRSSI();
								notifyConnectionState(BluetoothConnectionStatus.NON_DISCOVERABLE, BluetoothConnectionDetail.DEVICE_NOT_REACHABLE, -32768);
							} else
								checkRssi();

						if (rssiMonitor.isRunning())
							firstTime = false;
					}
					discoveredDevice = false;

					// scanned for devices, ok to go again
					synchronized (ProximityMonitor.this) {
						// set this before notifying this way we can pause before we loop again in rssiMonitor.
						performingDiscovery.set(false);
						ProximityMonitor.this.notify();
					}
				}
			}
		}
	};

	/**
	 * Construct the proximity monitor with application's context.
	 *
	 * @param ctx application's context
	 */
	public ProximityMonitor(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Stop proximity monitoring.
	 */
	public void stopMonitoring() {
		// The receiver is registered only when monitoring starts, so it is unregistered only while
		// it is registered, even if the thread has already ended; a second stop is a no-op. Calling this before
		// startMonitoring throws a NullPointerException because rssiMonitor is still null.
		if (rssiMonitor.isRunning()) {
			rssiMonitor.cancel();
		}
		if (receiverRegistered) {
			receiverRegistered = false;
			blueToothDeviceName = null;
			mCtx.unregisterReceiver(bluetoothReceiver);
		}
	}

	/**
	 * Called to notify of a BT connection state. This method is called by the host implementation.
	 *
	 * @param status connection status
	 * @param detail detail
	 * @param rssi   RSSI value in dBm
	 */
	protected abstract void notifyConnectionState(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, int rssi);

	/**
	 * Start proximity monitoring.
	 *
	 * @param blueToothDeviceName Bluetooth device name
	 */
	public void startMonitoring(String blueToothDeviceName) {
		SdkLog.debug("BTDiscoveryWorker", "Proximity Discovery Started");
		this.blueToothDeviceName = blueToothDeviceName;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A new filter is created on every call; a new thread is created only when none is running,
		// and registration happens only then.
		rssiCollect = new RssiFilter();
		if (rssiMonitor == null || !rssiMonitor.isRunning()) {
			rssiMonitor = new RssiMonitorThread();
		}
		if (!rssiMonitor.isRunning()) {
			// Register for broadcasts when a device is discovered
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			filter.addAction("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
			filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
			filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");

			mCtx.registerReceiver(bluetoothReceiver, filter);
			receiverRegistered = true;
			rssiMonitor.start();
		} else {
			SdkLog.debug("BTDiscoveryWorker", "Discovery already running");
		}
	}

	/**
	 * Thread that repeatedly runs Bluetooth discovery to sample the device's RSSI.
	 */
	private class RssiMonitorThread extends Thread {

		private AtomicBoolean runningDiscovery = new AtomicBoolean(false);

		public void cancel() {
			// Cancelling takes the shared lock and notifies only when the flag changes, so the
			// thread's wait loop ends at once instead of waiting for the round to finish.
			synchronized (ProximityMonitor.this) {
				if (runningDiscovery.compareAndSet(true, false)) {
					ProximityMonitor.this.notify();
				}
			}
		}

		public boolean isRunning() {
			return runningDiscovery.get();
		}

		/**
		 * Monitors RSSI signals by running Bluetooth discovery rounds, pausing one second between them.
		 */
		public void run() {
			SdkLog.debug("BTDiscoveryWorker", "MonitorRSSI invoked");
			do {
				// startDiscovery returns false when discovery cannot begin, for example with the
				// adapter off; the loop then ends and the thread exits.
				if (bluetoothAdapter.startDiscovery()) {
					SdkLog.debug("BTDiscoveryWorker", "Discovery requested");
					performingDiscovery.set(true);
					runningDiscovery.set(true);

					// in 5 seconds, cancel the discovery to avoid it hanging
					// forever
					final Timer t = new Timer();
					// If no ACTION_DISCOVERY_FINISHED arrives, this timer cancels discovery after
					// 5000 ms, which makes the adapter send that broadcast and release the wait
					// below.
					t.schedule(new TimerTask() {
						@Override
						public void run() {
							if (performingDiscovery.get()) {
								bluetoothAdapter.cancelDiscovery();
							}
						}
					}, 5000L);

					synchronized (ProximityMonitor.this) {
						// wait for the request to finish or for the monitor to be cancelled
						while (performingDiscovery.get() && runningDiscovery.get()) {
							try {
								ProximityMonitor.this.wait();
							} catch (InterruptedException e) {
								break;
							}
						}
					}
					// no longer waiting, don't cancel if not needed
					t.cancel();

					if (runningDiscovery.get()) {
						// allow processing to happen
						try {
							// Waits one second between rounds so the receiver can handle the last
							// broadcasts before the next discovery starts.
							Thread.sleep(1000L);
						} catch (InterruptedException e) {
							break;
						}
					} else {
						// cancel this loops discovery
						bluetoothAdapter.cancelDiscovery();
					}
				} else {
					// discovery did not start, stop the loop
					runningDiscovery.set(false);
				}
			} while (runningDiscovery.get());

			SdkLog.debug("BTDiscoveryWorker", "MonitorRSSI stopped");
		}
	}
}
