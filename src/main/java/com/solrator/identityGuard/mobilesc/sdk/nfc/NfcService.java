package com.solrator.identityGuard.mobilesc.sdk.nfc;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.SdkSettings;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.solrator.identityGuard.mobilesc.sdk.credential.ByteCodec;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCredential;
import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The NfcService keeps track of the current credential and supports the HCE
 * service.
 */
public class NfcService extends Service {

	private static String tag = NfcService.class.getName();

	private SmartCredential credential;

	private final int NOTIFY_ID = 102;
	private final Object lock = new Object();
	/**
	 * Set in onCreate and read statically by HostApduServiceImpl and NfcServiceBinder, which fail
	 * with null before onCreate has run.
	 */
	static volatile NfcService instance = null;
	private volatile IBinder binder = new NfcServiceBinder();
	private volatile Thread apduThread = null;
	private List<NfcServiceListener> listeners = new ArrayList<NfcServiceListener>();
	private Boolean debugNotifications = false;

	// keeps track of last received APDU - written by service
	// and read by APDU processor thread.
	private volatile PendingApdu pendingApdu = null;

	public static NfcService getInstance() {
		return instance;
	}

	final SmartCredential getCurrentCredential() {
		// If the service was stopped, then we need to reload the persisted
		// settings.
		if (credential == null) {
			loadAutoConnectCredential();
		}
		return this.credential;
	}

	/**
	 * The credential stays null when no name is saved or no stored credential has that name.
	 */
	private void loadAutoConnectCredential() {

		String auto_connect_name = NfcServicePreferences.getAutoConnectSmartCredentialName(this);
		if (auto_connect_name != null) {
			SdkLog.info(tag, "Auto loading Smart Credential: " + auto_connect_name);
			SmartCredentialStore store = SmartCredentialStore.getInstance(this);
			credential = store.getSmartCredentialWithName(auto_connect_name);
			if (credential != null) {
				SdkLog.debug(tag, "Loaded SC: " + credential.getName());
			}
		}

	}

	/**
	 * Clears pendingApdu only when starting a new thread, so stale work is not replayed. Callers
	 * must set the new APDU after this call.
	 */
	private void startApduThread() {
		SdkLog.debug(tag, "init apdu processor called");
		if (apduThread == null || !apduThread.isAlive()) {
			pendingApdu = null;
			apduThread = new Thread(new ApduWorker(this));
			apduThread.start();
		}
	}

	@TargetApi(19)
	final void processApdu() {
		SdkLog.debug(tag, "processApdu called");
		// get the smart credential from the active credential state
		SmartCredential credential = getCurrentCredential();
		if (credential == null) {
			notifyListeners(NfcStatus.ERROR_UNABLE_TO_LOAD_SMART_CREDENTIAL, "");
			return;
		}

		SmartCredentialSDK.setConnectionType("NFC");

		// get required worker objects
		final JavaScriptCredential identity = credential.getJavaScriptSmartCredential(instance.getApplicationContext());

		SdkLog.info(tag, "Set connection type");

		// process APDU's until we are interrupted
		while (true) {
			if (pendingApdu != null) {
				// the following is very sensitive to null pointer exceptions
				byte[] apdu = pendingApdu.apdu;
				HostApduService responder = pendingApdu.responder;
				pendingApdu = null;


				// send APDU to debug bus
				notifyListeners(NfcStatus.DEBUG_APDU_RECEIVED, ByteCodec.encode(apdu));

				// send APDU to the identity
				byte[] b = identity.transceiveToolkit(apdu);

				// send response to the reader
				responder.sendResponseApdu(b);

				// send response APDU to debug bus
				notifyListeners(NfcStatus.DEBUG_APDU_SENT, ByteCodec.encode(b));
			} else {
				try {
					// Thread will be waiting in object.wait, so catch the interupted exception
					synchronized (lock) {
						if (pendingApdu == null) {
							lock.wait();
						}
					}
				} catch (InterruptedException e) {
					// Interruption from onDestroy is the only exit. It restores BLUETOOTH as the
					// connection type.
					SdkLog.info(tag, "APDU worker thread shutting down");
					pendingApdu = null;
					SmartCredentialSDK.setConnectionType("BLUETOOTH");
					return;
				}
			}
		}
	}

	void setCurrentCredential(SmartCredential newCredential) {
		// A null credential is only logged. It neither clears the current credential nor the saved
		// auto-connect name.
		if (newCredential == null) {
			SdkLog.warn(tag, "setCurrentSmartCredential: null");
		} else {
			SdkLog.info(tag, "setCurrentSmartCredential: " + newCredential.getName());
			this.credential = newCredential;
			NfcServicePreferences.setAutoConnectSmartCredentialName(getApplicationContext(), newCredential.getName());
		}

	}

	void removeListener(NfcServiceListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Debug events are dropped unless setDebugNotifications(true) was called. The listener list is
	 * not synchronized against add and remove.
	 */
	void notifyListeners(NfcStatus event, String data) {

		// Skip event if notifications are disabled
		if (event.isDebugStatus() && !debugNotifications) {
			SdkLog.debug(tag, "Not notifying listener of debug status: " + event.name());
			return;
		}

		if (listeners == null || listeners.isEmpty()) {
			SdkLog.info(tag, "Event occured with no listeners: " + event.name());
		} else {
			for (NfcServiceListener listener : listeners) {
				SdkLog.info(tag, "Notifying listener status: " + event.name());
				listener.receiveUpdate(event, data);
			}
		}
	}

	void setDebugNotifications(boolean enabled) {

		// Toggle debug notifications
		this.debugNotifications = enabled;
	}

	// call this method when a new APDU arrives from the card reader
	void setIncomingApdu(byte[] commandApdu, HostApduServiceImpl hce) {
		SdkLog.debug(tag, "setIncommingApdu called");
		// A null APDU or responder is dropped without a response.
		if (hce == null || commandApdu == null) {
			SdkLog.warn(tag, "Either the responder or APDU are null; dropping the request");
			// this state should never occur unless the Android
			// HostApduService is not behaving properly
			return;
		}

		// short circuit
		if (!NfcServicePreferences.isServiceEnabled(this)) {
			SdkLog.debug(tag, "NFC service is not enabled: dropping APDU for " + hce.getPackageName());
			return;
		}

		// ensure the apdu processor thread is running
		startApduThread();

		// pass the apdu and its respose 'object' to the processor
		pendingApdu = new PendingApdu(hce, commandApdu);

		// notify the process to handle the job
		synchronized (lock) {
			lock.notify();
		}
	}

	void addListener(NfcServiceListener listener) {
		// Duplicate registrations are ignored, so each listener receives each event once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	void setEnabled(boolean enabled) {
		NfcServicePreferences.setServiceEnabled(this, enabled);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused below KitKat, API 19, where HostApduService is unavailable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			SdkLog.error(tag, "Bind rejcted; unsupported api level " + Build.VERSION.SDK_INT);
			return null;
		}

		return this.binder;
	}

	@Override
	public void onCreate() {
		instance = this;

		// From Android O on, the service runs in the foreground with a minimum-priority
		// notification on a silent channel, so it is not stopped in the background.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			SdkSettings settings = SdkSettings.getInstance();
			SdkLog.info(tag, "Starting NfcService as a foreground Service");

			final Intent infoIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			infoIntent.setData(Uri.parse("package:" + settings.getAppPackageName()));

			PendingIntent notificationPressIntent = PendingIntent.getActivity(getApplicationContext(), 0, infoIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			String NOTIFICATION_CHANNEL_ID = "NfcService_service";
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					"NfcService", NotificationManager.IMPORTANCE_NONE);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(notificationChannel);

			NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
					.setCategory("service")
					.setPriority(Notification.PRIORITY_MIN)
					.setSmallIcon(settings.getNotificationIcon())
					.setContentIntent(notificationPressIntent)
					.setContentText(settings.getNotificationText())
					.setContentTitle(settings.getNotificationTitle());

			startForeground(NOTIFY_ID, mNotifyBuilder.build());
		}

		SdkLog.info(tag, "NfcService service onCreate() been complete");
	}

	@Override
	public void onDestroy() {
		// Only when a worker thread exists does teardown reset the connection type and cancel the
		// notification.
		if (null != apduThread) {
			apduThread.interrupt();
			SmartCredentialSDK.setConnectionType("BLUETOOTH");
			((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFY_ID);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SdkLog.info(tag, "NFC service has been started");
		// Not sticky: after the process is killed, the service restarts only on the next APDU, and
		// the credential is reloaded from preferences.
		return START_NOT_STICKY;
	}
}
