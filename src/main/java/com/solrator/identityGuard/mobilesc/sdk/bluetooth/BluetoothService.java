/*
 * Runs an Android service that lets a paired Bluetooth host use a software smart credential as a
 * card reader. The binder API binds a device, loads the credential in the background, keeps
 * listeners and stores settings in the options store. A connection task either opens an RFCOMM
 * socket and starts a thread running the command loop, or hands the link to BluetoothLEService.
 * The command loop reads length-prefixed frames, passes APDUs to the credential through the
 * session crypto and writes the responses back. The binder, the auto-connect thread, the session
 * thread, the broadcast receiver and BLE callbacks all read and replace the shared fields
 * boundDevice, connectedDevice, socket and rssiMonitor. An RSSI monitor thread repeats discovery
 * rounds and waits on the service's lock, and the receiver ends each round, checks the stored
 * proximity threshold and tears the link down when the signal drops.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.solrator.identityGuard.mobilesc.sdk.DataStore;
import com.solrator.identityGuard.mobilesc.sdk.SdkSettings;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE.BluetoothLEConnectionResult;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE.BluetoothLEService;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE.BluetoothLEServiceListener;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.BtException;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.BtSessionCrypto;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.EntBTSessionOptions;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.HexUtil;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.ProtocolMessage;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCredential;
import com.solrator.identityGuard.mobilesc.sdk.exception.InitializationException;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.sdk.model.OptionsStore;
import com.solrator.identityGuard.mobilesc.sdk.model.ProximityDevice;
import com.solrator.identityGuard.mobilesc.sdk.model.RssiFilter;
import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 
 * <p>
 * <b>Summary</b>:<p> Service that can connect to a software card over Bluetooth.
 * 
 * <p>
 * Provides the following functionality:
 * <ul>
 * <li>Performs RFCOMM (classic) or GATT (BLE) connections to a bound Bluetooth reader</li>
 * <li>Runs the command loop - sends and receives APDUs</li>
 * <li>Creates a thread to monitor the RSSI value of the current connection</li>
 * <li>Monitors connection health and sends disconnection signals back to listeners</li>
 * </ul>
 * </p>
 */

public final class BluetoothService extends Service {
    private final static String TAG = BluetoothService.class.getSimpleName();
    /**
     * One binder instance is created with the service, and onBind returns it to every client, so
     * all clients share the same ServiceBinder and its isAutoConnectDevice mode.
     */
    private IBinder binder = new ServiceBinder();

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Current RFCOMM socket. RfcommConnection creates and connects it, the session thread reads
     * its streams, and closeStreams or closeSocket close it and reset it to null, so a null value
     * means no socket.
     */
    private final AtomicReference<BluetoothSocket> socket = new AtomicReference<>();
    /**
     * Set before a deliberate teardown. When the command loop's read then fails, it takes the flag
     * with getAndSet(false), leaves detail null and so sends no DEVICE_OUT_OF_RANGE event for a
     * link that was cut on purpose.
     */
    private AtomicBoolean cancelConnection = new AtomicBoolean(false);

    /**
     * Credential that answers APDUs. SetCredentialTask sets it on a background thread, so it can
     * still be null just after setCurrentIdentity or bind returns.
     */
    private JavaScriptCredential softwareCredential;
    /**
     * Partial wake lock made in onCreate and held only while a single transceive is in progress.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * At most one thread is started by startAutoConnect, which creates a new thread only when this
     * one is null or has stopped running.
     */
    private AutoConnectThread autoConnectListener;
    /**
     * Holder for the device with a live session. The holder and its content can each be null:
     * connection task constructors install a fresh empty holder, and failure paths set the field
     * itself to null. Reads should go through getConnectedDevice2, which handles both cases.
     */
    private AtomicReference<NamedBluetoothDevice> connectedDevice = null;
    /**
     * Filled in lazily by initializeBLEComponents. startBLEScanning, stopBLEScanning,
     * BleConnection.run and BLE teardown in disconnectDevice all dereference it, so that method
     * must run before any BLE work.
     */
    private BluetoothLEService btleService;
    /**
     * Created on the first startDiscovery call and reused afterwards; stopDiscovery only stops it.
     */
    private ProximityMonitor btWorker;

    /**
     * A flag indicating that auto connect has been disabled for the rest of the session.
     */
    private AtomicBoolean autoConnectDisabledForSession = new AtomicBoolean();

    /**
     * True while an RSSI discovery round is in progress. RssiMonitor.run waits on the service's
     * lock while it is set. The receiver clears it and calls notify on ACTION_DISCOVERY_FINISHED,
     * and the monitor's timer cancels discovery after 5000 ms if it is still set.
     */
    private AtomicBoolean performingDiscovery = new AtomicBoolean(false);
    /**
     * Latest RSSI monitor. A new one is made for each command-loop session and for each RFCOMM
     * auto-connect signal check. The receiver reads it to learn which device and threshold apply,
     * and it ignores every broadcast while this is null.
     */
    private AtomicReference<RssiMonitor> rssiMonitor = new AtomicReference<>();
    private AtomicReference<Integer> connectionThreshold = new AtomicReference<>();
    private BleEventsListener bleEventsListener;
    /**
     * Copy-on-write, so the notify methods can iterate on connection and receiver threads while
     * binder calls add or remove listeners without a ConcurrentModificationException.
     */
    private List<BluetoothServiceListener> bluetoothServiceListenerList = new CopyOnWriteArrayList<>();
    private Handler handler;
    /**
     * Starts true. enableMonitorRSSI clears it, and the receiver's disableRssiMonitoring sets it
     * back only if it was false, so each enable leads to at most one unregister and monitor stop.
     */
    private AtomicBoolean disabledMonitoringRSSI = new AtomicBoolean(true);
    /**
     * Keeps registerReceiver and unregisterReceiver paired. Android throws
     * IllegalArgumentException when a receiver that is not registered is unregistered, so every
     * path flips this flag with compareAndSet first.
     */
    private AtomicBoolean bluetoothReceiverRegistered = new AtomicBoolean(false);

    /**
     * The device currently bound for connection, or null if there is none.
     */
    private NamedBluetoothDevice boundDevice = null;
    /**
     * Loaded again at the start of each command-loop session. It holds the stored public key that
     * picks how the session crypto is built, and it receives a new key when the host sends one.
     */
    private EntBTSessionOptions m_btSessionOptions;

    /**
     * Handles ACTION_FOUND, ACTION_DISCOVERY_FINISHED and ACTION_ACL_DISCONNECTED, and only while
     * an RSSI monitor exists. It compares each reading for the monitored device with the stored
     * threshold and, when the signal is judged lost, tears down the link and restarts
     * auto-connect.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        // Set when ACTION_FOUND matched the monitored device during the current round, and reset
        // after the round's ACTION_DISCOVERY_FINISHED. The finished handler uses it to tell a
        // device that was missing from one that was seen.
        private boolean discoveredDevice;
        private boolean lastActionWasFinished;

        // Compares names without regard to case against the stored proximity set. An empty set, or
        // a failure decoding the store, gives false, which makes the finished handler switch RSSI
        // monitoring off.
        private boolean isProximityMonitored(NamedBluetoothDevice device) {
            try {
                Set<ProximityDevice> devices = DataStore.getOptionsStore().decodeProximityDisconnect();
                for (ProximityDevice dev : devices) {
                    if (dev.getName().equalsIgnoreCase(device.getName())) {
                        return true;
                    }
                }
            } catch (Exception ex) {
                SdkLog.error(TAG, "Unable to initialize MonitorRSSI: " + ex.toString());
            }
            return false;
        }

        // Acts only on the first call after monitoring was enabled. It unregisters the receiver,
        // so later discovery broadcasts are no longer handled, and stops the current monitor,
        // whose wait loop then exits.
        public void disableRssiMonitoring() {
            if (disabledMonitoringRSSI.compareAndSet(false, true)) {
                if (bluetoothReceiverRegistered.compareAndSet(true, false)) {
                    unregisterReceiver(bluetoothReceiver);
                }

                SdkLog.info(TAG, "Request to disable RSSI Monitor");
                RssiMonitor tmonitor = rssiMonitor.get();
                if (tmonitor != null) {
                    tmonitor.stopMonitoring();
                }
            }
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            // Snapshot of the monitor taken once per broadcast, so a monitor replaced during
            // handling does not mix devices within one event.
            RssiMonitor monitor = rssiMonitor.get();

            if (monitor != null) {
                final NamedBluetoothDevice dev = monitor.getDevice();
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    SdkLog.info(TAG, "ACTION_ACL_DISCONNECTED");
                    // A link-level disconnect restarts auto-connect only when no session is
                    // recorded. startAutoConnect checks the stored options and the session flag on
                    // its own, so this call may do nothing.
                    if (getConnectedDevice2() == null) {
                        //Explicitly start auto connect process whenever disconnect recognized
                        startAutoConnect();
                    }
                } else {
                    // When discovery finds a device
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        lastActionWasFinished = false;
                        // Get the BluetoothDevice object from the Intent
                        BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                        if (dev != null) {
                            // Skips results for other devices. A monitor that was not made for
                            // auto-connect also skips results once no session is recorded. The
                            // return also skips cancelDiscovery below, so the round goes on
                            // looking for the monitored device.
                            if (!dev.getName().equals(btDevice.getName()) ||
                                    (!monitor.isAutoConnect() && getConnectedDevice2() == null)) {
                                return;
                            }

                            discoveredDevice = true;
                            // Short.MIN_VALUE is the default when the broadcast carries no RSSI
                            // extra, and the branch below treats it as "not supported" and stops
                            // the monitor.
                            short tmprssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

                            SdkLog.info(TAG, "We found our connected device: RSSI = " + tmprssi);

                            // Listeners get every reading for the monitored device, including the
                            // Short.MIN_VALUE default, before any threshold decision is made.
                            notifySignalStrength(BluetoothConnectionStatus.CONNECTED,
                                    BluetoothConnectionDetail.RSSI_DETECTED, tmprssi);

                            if (tmprssi == Short.MIN_VALUE) {
                                SdkLog.error(TAG, "Device does not support Bluetooth signal strength!");
                                monitor.stopMonitoring();
                            } else if (tmprssi == 127) {
                                // A reading of exactly 127 is not added to the filter. The link is
                                // torn down only if the filter already reports the signal as lost.
                                if (monitor.isDisconnect()) {
                                    SdkLog.info(TAG, "Cancel connection without discovering device this time");
                                    if (!monitor.isAutoConnect()) {
                                        notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED,
                                                BluetoothConnectionDetail.RSSI_DISCONNECTED, dev);
                                    }

                                    // Teardown order: disconnectDevice clears the recorded session
                                    // first, so the startAutoConnect call at the end sees no
                                    // connected device and may begin a new attempt. The repeated
                                    // cancelConnection flag keeps the command loop from reporting
                                    // DEVICE_OUT_OF_RANGE.
                                    disconnectDevice();
                                    cancelConnection.set(true);
                                    dev.cancelConnection();
                                    startAutoConnect(); //Start from square one
                                }
                            } else if (monitor.isDisconnectRssi(tmprssi)) {
                                SdkLog.info(TAG, "Cancel connection based on latest RSSI value");
                                if (!monitor.isAutoConnect()) {
                                    notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED,
                                            BluetoothConnectionDetail.RSSI_BELOW_THRESHOLD, dev);
                                }
                                disconnectDevice();
                                cancelConnection.set(true);
                                dev.cancelConnection();
                                startAutoConnect(); //Start from square one
                            }
                        }
                        // Reached after a match, or when no device is being monitored. Ending
                        // discovery here finishes the round early, so the monitor thread is woken
                        // by ACTION_DISCOVERY_FINISHED without waiting for its 5000 ms timer.
                        bluetoothAdapter.cancelDiscovery();

                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        // When discovery has finished

                        // Proximity monitoring only applies to devices with a stored RSSI threshold
                        boolean allowMonitoring = dev == null || isProximityMonitored(dev);
                        // A null monitored device also counts as allowed. Only a named device with
                        // no stored threshold switches monitoring off.
                        if (!allowMonitoring) {
                            SdkLog.info(TAG, "Proximity Check is disabled for the device." +
                                    "Stopping the RSSI monitor");
                            disableRssiMonitoring();
                        } else {
                            // The device was not seen during this round. The link is cut only if
                            // the monitor is still running and its filter already reports the
                            // signal as lost, so one missed round alone never disconnects.
                            if (!discoveredDevice && dev != null) {
                                if (monitor != null && monitor.isRunning()) {

                                    if (monitor.isDisconnect()) {
                                        SdkLog.info(TAG, "Cancel connection without discovering device this time");
                                        disconnectDevice();
                                        cancelConnection.set(true);
                                        dev.cancelConnection();
                                        if (!monitor.isAutoConnectRequest) {
                                            //Notify UX if we're not doing auto-connect
                                            notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED,
                                                    BluetoothConnectionDetail.RSSI_BELOW_THRESHOLD, dev);
                                        }
                                        startAutoConnect();
                                    }
                                }
                            }
                            // Cleared for the next round, which the monitor starts after its 1000
                            // ms pause.
                            discoveredDevice = false;

                            // The flag is cleared and notify is called while holding the same lock
                            // RssiMonitor.run waits on. Calling notify without the lock throws
                            // IllegalMonitorStateException, and the waiter checks the flag again
                            // in its while loop, so a wake-up before the clear is harmless.
                            synchronized (BluetoothService.this) {
                                performingDiscovery.set(false);
                                BluetoothService.this.notify();
                                startAutoConnect();
                            }
                        }
                    }
                }
            }
        }

    };

    /**
     * Called from SetCredentialTask's background thread. It replaces the credential that later
     * transceive calls, RFCOMM auto-connect checks and BLE connect calls use.
     */
    private void setSoftwareCredential(SmartCredential sc) {
        SdkLog.info(TAG, "Set Software SC:" + sc.getName());
        softwareCredential = sc.getJavaScriptSmartCredential(this);
    }

    /**
     * Notifies the listener about the signal strength of connected device.
     */
    private void notifySignalStrength(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, int rssi) {
        // Listeners are called one by one on the caller's thread, which may be the receiver, the
        // command loop or the ProximityMonitor callback.
        if (bluetoothServiceListenerList != null && bluetoothServiceListenerList.size() != 0) {
            for (BluetoothServiceListener listener : bluetoothServiceListenerList) {
                listener.signalStrengthEvent(status, detail, rssi);
            }
        }
    }

    /**
     * Notify all the listeners about the service events
     *
     * @param deviceDetails : Details of the device (with which the communication is to be established or already
     *                      established) that needs to be monitored. It can be null if service is not monitoring any device.
     */
    private void notifyServiceEvent(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, NamedBluetoothDevice deviceDetails) {
        // A local copy of the field keeps the loop on one list even if removeAllListeners installs
        // a new empty list while events are being sent.
        List<BluetoothServiceListener> listeners = bluetoothServiceListenerList;
        if (listeners != null && listeners.size() != 0) {
            for (BluetoothServiceListener listener : listeners) {
                listener.serviceEvent(status, detail, deviceDetails);
            }

        } else {
            SdkLog.info(TAG, "No listeners found,exiting notification..");
        }
    }

    /**
     * Forwards BLE scan results from BleEventsListener. Scanned peripherals reach clients only
     * this way.
     */
    private void notifyBleScannedPeripheral(NamedBluetoothDevice device, BluetoothConnectionDetail detail) {
        if (bluetoothServiceListenerList != null && bluetoothServiceListenerList.size() != 0) {
            for (BluetoothServiceListener listener : bluetoothServiceListenerList) {
                listener.scannedBLEPeripheral(detail, device);
            }
        } else {
            SdkLog.info(TAG, "No listeners found,exiting notification..");
        }
    }

    /**
     * Close the incoming and outgoing streams between the device and the driver
     */
    private void closeStreams(InputStream is, OutputStream os) {
        // Notification 42 is cancelled on every call, and onTaskRemoved cancels the same id.
        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNM.cancel(42);
        // On API 18 and below this method closes nothing and leaves the socket field set.
        if (Build.VERSION.SDK_INT > 18) {
            try {
                if (is != null) {
                    is.close();
                }

                if (os != null) {
                    os.close();
                }

                // The socket field is read twice and then set to null, so closeSocket and the next
                // RfcommConnection both see that there is no socket.
                if (socket.get() != null) {
                    try {
                        socket.get().close();
                    } catch (IOException ioEx) {
                        SdkLog.info(TAG, "Problem closing Bluetooth socket: " + ioEx.getMessage());
                    }
                    socket.set(null);
                }
            } catch (IOException ioEx) {
                SdkLog.error(TAG, "Exception while trying to close the input or output stream:" + ioEx.getMessage());
            }
        }
    }

    /**
     * Run command processing loop from input stream to output stream using bluetooth socket.
     */
    private void runCommandLoop(InputStream is, OutputStream os, boolean autoConnect) {
        // Runs on the session thread and returns only after the link or the protocol fails.
        // Listeners get CONNECTED at the start and, unless the link was cut on purpose, one
        // DISCONNECTED event with the reason at the end. With no recorded connected device nothing
        // is done.
        NamedBluetoothDevice namedDevice;
        boolean isUapduComplete = true;

        // R-APDU status word returned when the transceive fails
        byte[] sw = {0x64, 0x24};

        BluetoothConnectionStatus status = null;
        BluetoothConnectionDetail detail = null;
        long apduMonitorPeriod = Long.MAX_VALUE - 2000; //So that the APDU timeout never fires before an APDU starts

        namedDevice = getConnectedDevice2();
        // The caller stores the device into connectedDevice just before calling, so this is null
        // only if another thread cleared it in between.
        if (namedDevice != null) {
            boolean establishedAutoConnect = autoConnect;
            notifyServiceEvent(BluetoothConnectionStatus.CONNECTED,
                    establishedAutoConnect ? BluetoothConnectionDetail.DEVICE_AUTO_CONNECT_CONNECTION_ESTABLISHED : BluetoothConnectionDetail.DEVICE_CONNECTION_ESTABLISHED,
                    namedDevice);


            if (bluetoothServiceListenerList != null && !bluetoothServiceListenerList.isEmpty()) {
                //Force-refresh GUI
                notifyServiceEvent(BluetoothConnectionStatus.CONNECTED, BluetoothConnectionDetail.REFRESH_STATUS, namedDevice);
            }

            //Monitor the signal strength of the connected device. A weak signal closes the connection,
            // which ends the command loop below with an IO exception.
            rssiMonitor.set(new RssiMonitor(namedDevice, false));
            // If no threshold is stored for this device name the monitor is made with running
            // false, so its run loop exits at once and no discovery is done for this session.
            rssiMonitor.get().start();

            try {
                // A failure here leaves the options from the previous session in place, and with
                // null options no key is read or stored below.
                m_btSessionOptions = DataStore.getBTOptionsStore();
            } catch (InitializationException e) {
                SdkLog.error(TAG, "SDK Initialization Exception", e);
            }

            String pubKeyHex;
            if (m_btSessionOptions != null) {
                pubKeyHex = m_btSessionOptions.getBTPublicKey();
            } else {
                SdkLog.error(TAG, "Not retrieving public key: options null.");
                pubKeyHex = null;
            }
            byte[] pubKey = null;
            if (pubKeyHex != null) {
                pubKey = HexUtil.fromHex(pubKeyHex);
            }

            BtSessionCrypto session;
            // A stored key builds the session from that key. If that fails, the key is cleared
            // from storage and the default session is used. A BtException from the default
            // constructor becomes an IllegalArgumentException thrown before the loop's try, so it
            // leaves this method unhandled.
            if (pubKey == null) {
                try {
                    session = new BtSessionCrypto(BtSessionCrypto.defaultEnabled);
                } catch (BtException bex) {
                    throw new IllegalArgumentException(bex.toString());
                }
            } else {
                try {
                    session = new BtSessionCrypto(pubKey);
                } catch (BtException bex) {
                    //Session exception - clear out the stored public key and fall back
                    if (m_btSessionOptions != null) {
                        m_btSessionOptions.setBTPublicKey(null);//Clear out the public key
                    } else {
                        SdkLog.error(TAG, "Not storing null public key: options null.");
                    }

                    try {
                        session = new BtSessionCrypto(BtSessionCrypto.defaultEnabled);
                    } catch (BtException bex2) {
                        throw new IllegalArgumentException(bex.toString());
                    }
                }
            }

            // Counts keep-alive commands only to limit logging: keep-alives number 0, 30, 60 and
            // so on are logged.
            int aliveCount = 0;

            try {
                // enter the command processing loop
                while (true) {

                    // first 2 bytes contain the command length
                    byte[] rawMessage = readCommandBytes(is);
                    // The raw frame still includes its two-byte length prefix, as returned by
                    // readCommandBytes.
                    ProtocolMessage request = new ProtocolMessage(ProtocolMessage.validateMessages, rawMessage);
                    int cmd = request.getType();
                    ProtocolMessage response;

                    boolean doLog = true;

                    // Tracks APDU bursts so that APDU_PROCESS_STARTED is sent once per burst, and
                    // only when listeners exist. For example, commands 5, 4 or 6 arriving at t=0
                    // send the event and set the start to 0. Later commands at t=500 do nothing, a
                    // command at t=2500 is past 0+2000 and resets the state, and the next APDU
                    // sends the event again.
                    if (bluetoothServiceListenerList != null && !bluetoothServiceListenerList.isEmpty()) {
                        //Notify listeners when an APDU exchange starts
                        if ((cmd == 5 || cmd == 4 || cmd == 6)
                                && isUapduComplete) {
                            notifyServiceEvent(BluetoothConnectionStatus.CONNECTED, BluetoothConnectionDetail.APDU_PROCESS_STARTED, namedDevice);
                            isUapduComplete = false;
                            apduMonitorPeriod = System.currentTimeMillis();
                        } else {
                            if (System.currentTimeMillis() > apduMonitorPeriod + 2000L) {
                                // Adding 2000 to this reset value gives exactly Long.MAX_VALUE, so
                                // the sum never overflows and the time check stays false until an
                                // APDU starts a new burst.
                                apduMonitorPeriod = Long.MAX_VALUE - 2000;
                                isUapduComplete = true;
                            }
                        }
                    }

                    // Each known command is answered with a response of the same type number. Any
                    // other type gets a type 9 response, and the loop keeps running.
                    switch (cmd) {
                        case 5:
                            SdkLog.info(TAG, "CmdSendData " + bytesToHex(request.getHeader()));

                            // The request body is passed through session.encrypt, and its output
                            // is the command APDU handed to the credential below.
                            byte[] decryptedCApdu = session.encrypt(request.getBody());
                            // display command APDU
                            SdkLog.info(TAG, "C-APDU (" + decryptedCApdu.length + ") " + bytesToHex(HexUtil.formatCApdu(decryptedCApdu)));

                            // pass C-APDU to SC and return R-APDU
                            byte[] rapdu;
                            // Ensure you don't sleep while performing an interaction
                            wakeLock.acquire();
                            try {
                                // A null credential throws inside this try, so the host still gets
                                // the failure status word rather than losing the session.
                                rapdu = softwareCredential.transceive(decryptedCApdu);

                                // display R-APDU
                                SdkLog.info(TAG, "R-APDU (" + rapdu.length + ") " + bytesToHex(HexUtil.formatRApdu(rapdu)));

                            } catch (Exception exception) {
                                SdkLog.error(TAG, "Bluetooth Service: Transceive Exception = " + exception.toString());
                                // The failure status word goes through the same aesEncrypt step as
                                // a real response, so the host always gets a wrapped reply.
                                rapdu = sw;
                                SdkLog.info(TAG, "R-APDU (exception) " + bytesToHex(HexUtil.formatRApdu(rapdu)));
                            } finally {

                                //Release the wake lock whether or not the transceive succeeded
                                wakeLock.release();
                            }

                            // Responses to commands 5 and 4 go through session.aesEncrypt. Reset,
                            // alive, in-use and unknown responses carry no body.
                            rapdu = session.aesEncrypt(rapdu);
                            response = new ProtocolMessage(ProtocolMessage.defaultRequestMode, 5, rapdu);
                            break;
                        case 4:
                            SdkLog.info(TAG, "CmdRequestATR " + bytesToHex(request.getHeader()));
                            // Fixed answer-to-reset bytes, parsed from a constant hex string on
                            // each request and wrapped with the session crypto like an APDU
                            // response.
                            byte[] jcopPlugin = hexToBytes("3BFF1300008131FE4580F9A0000003080000100053454E5429");
                            response = new ProtocolMessage(ProtocolMessage.defaultRequestMode, 4, session.aesEncrypt(jcopPlugin));
                            break;
                        case 6:
                            SdkLog.info(TAG, "CmdReset " + bytesToHex(request.getHeader()));
                            // Reset is skipped while the credential is still loading, but the host
                            // still gets its type 6 reply.
                            if (softwareCredential != null) {
                                softwareCredential.reset();
                            }
                            response = new ProtocolMessage(ProtocolMessage.defaultRequestMode, 6, null);
                            break;
                        case 7:
                            // The post-increment tests the old value, so the first keep-alive
                            // (count 0) is logged. doLog also suppresses the RSP line for every
                            // keep-alive.
                            if (aliveCount++ % 30 == 0) {
                                SdkLog.info(TAG, "CmdAlive " + bytesToHex(request.getHeader()));
                            }
                            response = new ProtocolMessage(ProtocolMessage.defaultRequestMode, 7, null);
                            doLog = false;
                            break;
                        case 3:
                            SdkLog.info(TAG, "CmdReqSessKeyNoPubKey " + bytesToHex(request.getHeader()));
                            // The session key is wrapped with no host key, as opposed to command 2
                            // below.
                            response = new ProtocolMessage(ProtocolMessage.defaultRequestMode, 3, session.wrapSessionKey(null));
                            break;
                        case 2:
                            SdkLog.info(TAG, "CmdReqSessKeyWithPubKey " + bytesToHex(request.getHeader()));
                            // The host's key modulus is saved as hex, so the next session's setup
                            // above builds its crypto from this key. This session wraps its key
                            // with the modulus now.
                            byte[] mod = request.getKeyModulus(true);
                            final String pubKey1 = HexUtil.toHex(mod);

                            if (m_btSessionOptions != null) {
                                m_btSessionOptions.setBTPublicKey(pubKey1);
                            } else {
                                SdkLog.error(TAG, "Not storing public key: options null.");
                            }
                            response = new ProtocolMessage(ProtocolMessage.defaultRequestMode, 2, session.wrapSessionKey(mod));
                            break;
                        case 1:
                            SdkLog.info(TAG, "CmdPresence " + bytesToHex(request.getHeader()));
                            // The presence reply is built by the request itself from the session's
                            // key fingerprint, so it can differ from a plain echo of the type.
                            response = request.compareKeyHash(session.getKeyFingerprint());
                            break;
                        case 8:
                            SdkLog.info(TAG, "CmdInUse " + bytesToHex(request.getHeader()));
                            response = new ProtocolMessage(ProtocolMessage.defaultRequestMode, 8, null);
                            break;
                        default:
                            SdkLog.error(TAG, "Bad command: " + bytesToHex(request.getHeader()));
                            response = new ProtocolMessage(ProtocolMessage.defaultRequestMode, 9, null);
                            break;
                    }
                    if (doLog) {
                        SdkLog.info(TAG, "RSP " + bytesToHex(response.getHeader()));
                    }
                    //Send off the response
                    os.write(response.getData());
                    // The whole response frame is written and flushed before the next read, so the
                    // host never waits on buffered data.
                    os.flush();
                }
            } catch (IOException ioEx) {
                SdkLog.error(TAG, "IO Exception while communicating with the driver:" + ioEx.getMessage());

                // getAndSet also clears the flag for the next session. When the flag was set,
                // detail stays null and no final event is sent, because whoever cut the link
                // reports it.
                if (!cancelConnection.getAndSet(false)) {
                    // If we're cancelling it manually due to RSSI threshold, we want to send a different msg
                    status = BluetoothConnectionStatus.DISCONNECTED;
                    detail = BluetoothConnectionDetail.DEVICE_OUT_OF_RANGE;
                } else {
                    status = BluetoothConnectionStatus.DISCONNECTED;
                    detail = null;
                }
                closeStreams(is, os);
            } catch (IllegalArgumentException iaex) {
                // Protocol errors that surface as IllegalArgumentException inside the loop end the
                // session with BLUETOOTH_COMMAND_ERROR.
                SdkLog.error(TAG, "Bluetooth Reader Protocol: " + iaex.getMessage());

                status = BluetoothConnectionStatus.DISCONNECTED;
                detail = BluetoothConnectionDetail.BLUETOOTH_COMMAND_ERROR;
                closeStreams(is, os);
            } catch (BtException bex) {
                SdkLog.error(TAG, "Bluetooth Service: Session Exception: " + bex.getMessage());
                status = BluetoothConnectionStatus.DISCONNECTED;
                detail = BluetoothConnectionDetail.BLUETOOTH_SESSION_EXPIRED;
                closeStreams(is, os);
            }

            //Kill the monitor RSSI thread upon each disconnect
            SdkLog.info(TAG, "Cancelling RSSI monitor in the driver communication");
            // This is the monitor made at the start of this session unless another thread has
            // replaced it since; stopping it also wakes its discovery wait.
            rssiMonitor.get().stopMonitoring();
            // Only the holder's content is cleared, and only if the holder still exists, because
            // failure paths elsewhere may have set the field itself to null.
            AtomicReference<NamedBluetoothDevice> currentDevice = connectedDevice;
            if (currentDevice != null) {
                currentDevice.set(null);
            }
            if (bluetoothServiceListenerList != null && !bluetoothServiceListenerList.isEmpty()) {
                //Force refresh of the UX
                notifyServiceEvent(BluetoothConnectionStatus.CONNECTED, BluetoothConnectionDetail.REFRESH_STATUS, null);
            }

            if (status == null && detail == null) {
                status = BluetoothConnectionStatus.DISCONNECTED;
                detail = BluetoothConnectionDetail.DEVICE_NOT_REACHABLE;
            }

            // A deliberate cancel leaves status set but detail null, so no final event is sent.
            // Every error catch sets both values and reports the device with its reason.
            if (status != null && detail != null) {
                notifyServiceEvent(status, detail, namedDevice);
            }
        }
    }

    /**
     * Below API 18 the device type cannot be read, so every device counts as classic. From API 18,
     * only DEVICE_TYPE_CLASSIC counts, so dual-mode and unknown devices take the BLE path.
     */
    private boolean isClassicDevice(NamedBluetoothDevice device) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ||
                device.getDeviceType() == BluetoothDevice.DEVICE_TYPE_CLASSIC;
    }

    /**
     * Convert a byte array to its hexadecimal form.
     */
    private String bytesToHex(byte[] bytes) {
        // Each byte is masked to 0..255 and left-padded to two digits. For example, {0x0A, (byte)
        // 0xF3} gives "a" padded to "0a", then "f3", and "0AF3" after upper-casing.
        StringBuilder hexString = new StringBuilder(2 * bytes.length);
        String hex;
        for (int i = 0; i < bytes.length; i++) {
            hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString().toUpperCase();
    }

    /**
     * Read one length-prefixed command from the input stream.
     *
     * @param inputStream an input stream
     * @return the command bytes, including the 2-byte length prefix
     * @throws IOException if there is an error reading the byte array
     */
    private byte[] readCommandBytes(InputStream inputStream) throws IOException {
        // Reads one frame: a two-byte big-endian body length, then the body. Short reads are
        // repeated until each part is complete. The result includes the prefix, so a prefix 0x00
        // 0x03 gives a 5-byte array.
        int len;
        int received = 0;
        byte[] cmdLen = new byte[2];
        do {
            len = inputStream.read(cmdLen, received, cmdLen.length - received);

            // End of stream throws EOFException, an IOException, so the command loop ends the
            // session as if the link was lost.
            if (len < 0) {
                throw new EOFException("End of file detected reading command length.");
            }
            received += len;

            if (received == cmdLen.length) {
                // Masking removes sign extension of the high byte. For example, 0x80 0x02 gives
                // (-128 << 8) & 0xFF00 = 0x8000 = 32768, plus 2, so expectedLength is 32770.
                int expectedLength = (cmdLen[0] << 8 & 0xFF00) + (cmdLen[1] & 0xFF);
                int commandLength = expectedLength + cmdLen.length;
                byte[] cmdBytes = new byte[commandLength + 5 + cmdLen.length];
                do {
                    // Reading starts at offset 2, right after the prefix space, so body bytes land
                    // where the prefix is copied in afterwards.
                    len = inputStream.read(cmdBytes, received, expectedLength + 7 - received);

                    if (len < 0) {
                        throw new EOFException("End of file detected on BlueTooth input.");
                    }

                    received += len;
                    if (received == commandLength) {
                        break;
                    } else if (received > commandLength) {
                        SdkLog.info(TAG, "getCmdBytes received extra: " + (received - cmdLen.length) + " > " + expectedLength + " bytes");
                        break;
                    } else {
                        SdkLog.info(TAG, "cmdBytes partially received at: " + received);
                    }
                } while (true);

                //Got enough bytes; stick the length into its own buffer
                System.arraycopy(cmdLen, 0, cmdBytes, 0, cmdLen.length);

                // The returned copy is trimmed to exactly prefix plus body, whatever room the work
                // buffer had.
                byte[] finalCmd = new byte[commandLength];
                System.arraycopy(cmdBytes, 0, finalCmd, 0, finalCmd.length);
                return finalCmd;
            } else {
                SdkLog.info(TAG, "cmdLen partially received at: " + received);
            }
        } while (true);
    }

    /**
     * Convert a hexadecimal string to its byte form
     */
    private byte[] hexToBytes(String s) {
        // Two hex digits make each byte, high digit first. For example, "A5" gives (10 << 4) + 5 =
        // 165, stored as (byte) -91.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Picks the connection type with isClassicDevice. Both constructors reset connectedDevice to
     * an empty holder and bind the device if nothing is bound.
     */
    private PollingTask createDeviceFinder(NamedBluetoothDevice dev) {
        PollingTask pingAtom;
        if (isClassicDevice(dev)) {
            pingAtom = new RfcommConnection(dev);
        } else {
            //BLE Device
            pingAtom = new BleConnection(dev);
        }
        return pingAtom;
    }

    /**
     * Rebuilt on each getBondedDevices call, and left as it was when there is no adapter.
     */
    private List<NamedBluetoothDevice> namedPairedDevices;

    private void loadPairedDevices() {
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            namedPairedDevices = new ArrayList<>();
            if (pairedDevices != null) {
                for (BluetoothDevice device : pairedDevices) {
                    SdkLog.info(TAG,"Paired device name BTService: " + device.getName()
                            + " Address: " + device.getAddress()+ "class:"+device.getBluetoothClass().getMajorDeviceClass());
                    String deviceName = device.getName();
                    // From API 18, only named devices whose major class is COMPUTER or
                    // UNCATEGORIZED are listed, with their real type. Below that, every bonded
                    // device is listed with type -1 and possibly a null name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                        //Only list named devices whose major class is computer or uncategorized
                        if (deviceName != null &&
                                (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.COMPUTER
                                || device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED)) {

                            namedPairedDevices.add(new NamedBluetoothDevice(device, deviceName, device.getAddress(), device.getType()));
                        }
                    } else {
                        namedPairedDevices.add(new NamedBluetoothDevice(device, deviceName, device.getAddress(), -1));
                    }
                }
            }
        }
    }

    /**
     * Starts one auto-connect thread only when no session is recorded, auto-connect is not
     * switched off for the session, the stored option is on and no thread is running. If the SDK
     * forbids use on this device, it reports the error instead. An options failure reports
     * AUTO_CONNECT_ERROR and then leaves options null, which blocks the start.
     */
    private void startAutoConnect() {
        OptionsStore options = null;
        try {
            options = DataStore.getOptionsStore();
        } catch (InitializationException e) {
            notifyServiceEvent(BluetoothConnectionStatus.AUTO_CONNECT_ERROR, BluetoothConnectionDetail.ERROR_STARTING_AUTO_CONNECT, null);
        }

        // Each condition is checked here, so callers such as the receiver can call this freely
        // after any disconnect.
        if (getConnectedDevice2() == null && !autoConnectDisabledForSession.get() && options != null && options.isAutoConnect()) {
            if (autoConnectListener == null || !autoConnectListener.isRunning()) {

                if (SmartCredentialSDK.isActivationOrUsageAllowed(false)) {
                    autoConnectListener = new AutoConnectThread();
                    SdkLog.info(TAG, "Auto connect Listener start requested!");
                    autoConnectListener.start();
                } else {
                    stopAutoConnect();
                    SdkLog.error(TAG, "Auto connect to identity not initiated since it cannot be used on an unsecured device");
                    notifyServiceEvent(BluetoothConnectionStatus.AUTO_CONNECT_ERROR, BluetoothConnectionDetail.ERROR_SDK_USAGE_INSECURE_DEVICE_DISABLED, null);
                }
            }
        }
    }

    /**
     * Returns stopListening's result, or true when no thread is running.
     */
    private boolean stopAutoConnect() {
        if (autoConnectListener != null && autoConnectListener.isRunning()) {
            SdkLog.info(TAG, "AutoConnect Listener cancel requested!");
            return autoConnectListener.stopListening();
        }

        return true;
    }

    /**
     * Sets cancelConnection before cutting the link, so the command loop's resulting IOException
     * is handled as deliberate. It acts on the connected device if there is one, otherwise on the
     * bound device. Classic devices are cancelled on the device object, and BLE devices are
     * disconnected by address.
     */
    private void disconnectDevice() {
        cancelConnection.set(true);
        if (getConnectedDevice2() != null) {
            NamedBluetoothDevice namedBluetoothDevice = getConnectedDevice2();
            if (namedBluetoothDevice != null) {
                if (isClassicDevice(namedBluetoothDevice)) {
                    namedBluetoothDevice.cancelConnection();
                } else {
                    btleService.disconnect(namedBluetoothDevice.getAddress());
                }
                // With a holder present only the session is cleared and the binding kept. Only
                // when the holder itself is null is boundDevice dropped.
                if (connectedDevice != null) {
                    connectedDevice.set(null);
                } else {
                    boundDevice = null;
                }
            }
        } else if (boundDevice != null) {
            if (isClassicDevice(boundDevice)) {
                boundDevice.cancelConnection();
            } else {
                btleService.disconnect(boundDevice.getAddress());
            }
            if (connectedDevice != null) {
                connectedDevice.set(null);
            } else {
                boundDevice = null;
            }
        }
    }

    /**
     * Reads the stored option each time; an uninitialized store counts as off.
     */
    private boolean isAutoConnectEnabled2() {
        try {
            return DataStore.getOptionsStore().isAutoConnect();
        } catch (InitializationException e) {
            return false;
        }
    }

    private String getAutoConnectDeviceName() {
        try {
            return DataStore.getOptionsStore().getAutoConnectDevice();
        } catch (InitializationException e) {
            return null;
        }
    }

    /**
     * Client API. It adds bind, listener and settings operations to the service, and keeps the
     * auto-connect mode of the last bind call.
     */
    private class ServiceBinder extends Binder implements BluetoothServiceInterface {

        @Override
        public void closeConnection(NamedBluetoothDevice name) {
            // The argument is ignored: disconnectDevice picks the connected device first, then the
            // bound one.
            disconnectDevice();
        }

        @Override
        public boolean isAutoConnectEnabled() {
            return isAutoConnectEnabled2();
        }

        @Override
        public void removeListener(BluetoothServiceListener listener) {
            if (bluetoothServiceListenerList != null && bluetoothServiceListenerList.contains(listener)) {
                bluetoothServiceListenerList.remove(listener);
            }
        }

        @Override
        public void removeAllListeners() {
            // After this, notify methods find an empty list and skip sending; the list is never
            // null, so a notifying thread cannot meet a null list.
            bluetoothServiceListenerList = new CopyOnWriteArrayList<>();
        }

        @Override
        public void addListener(BluetoothServiceListener listener) {
            // Duplicates are skipped by contains, which uses the listener's equals.
            if (bluetoothServiceListenerList == null) {
                bluetoothServiceListenerList = new CopyOnWriteArrayList<>();
            }
            if (!bluetoothServiceListenerList.contains(listener)) {
                bluetoothServiceListenerList.add(listener);
            }
        }

        @Override
        public Runnable getBluetoothServiceFinder() {
            // Returns the connection task without running it, so the caller picks the thread.
            // Creating it already resets connectedDevice and may bind the device.
            return createServiceFinder();
        }

        @Override
        public List<NamedBluetoothDevice> getBLEScannedPeripherals() {
            // Always null; scanned peripherals reach clients only through scannedBLEPeripheral
            // callbacks.
            return null;
        }

        @Override
        public NamedBluetoothDevice getBoundDevice() {
            return boundDevice;
        }

        @Override
        public NamedBluetoothDevice getConnectedDevice() {
            return connectedDevice == null ? null : connectedDevice.get();
        }

        @Override
        public List<NamedBluetoothDevice> getBTDevices() {
            try {
                OptionsStore opt = DataStore.getOptionsStore();
                return opt.decodeBTPairedDevices();

            } catch (Exception ex) {
                SdkLog.error(TAG, "SDK Initialization Exception", ex);
            }

            return null;
        }

        @Override
        public int getRssiConnectionThreshold(NamedBluetoothDevice device) {
            // Returns the first stored threshold whose name matches exactly (case counts, unlike
            // RssiMonitor's lookup), or -1 when there is no entry or the store fails.
            int connectionThreshold = -1;
            try {

                Set<ProximityDevice> storedDevicesRssi = DataStore.getOptionsStore().decodeProximityDisconnect();
                for (ProximityDevice binding : storedDevicesRssi) {
                    if (binding.getName().equals(device.getName())) {
                        return binding.getRssi();
                    }
                }
            } catch (Exception e) {
                SdkLog.error(TAG, "SDK Initialization Exception", e);
            }
            return connectionThreshold;
        }

        @Override
        public boolean isBLESupported() {
            if (btleService == null) {
                initializeBLEComponents();
            }
            return btleService.isBluetoothLeSupported();
        }

        @Override
        public void startBLEScanning() {
            // Requires initializeBLEComponents to have run, because btleService is dereferenced
            // directly here and in stopBLEScanning.
            btleService.startScan();
        }

        @Override
        public void stopBLEScanning() {
            btleService.stopScan();
        }

        @Override
        public void bind(NamedBluetoothDevice device, boolean isAuto) {

            // An auto-connect bind drops any earlier binding with no error event. A manual bind
            // over an existing binding reports ERROR_ALREADY_BOUND and then replaces it anyway.
            isAutoConnectDevice = isAuto;

            if (isAutoConnectDevice) {
                boundDevice = null;//Allow auto-connect device to trump any previously-bound device ...
            }
            if (boundDevice != null) {
                notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.ERROR_ALREADY_BOUND, boundDevice);
            }

            // startAutoConnect may run before boundDevice is set below; the auto-connect thread
            // finds its device by the stored name, not by boundDevice.
            try {
                OptionsStore opt = DataStore.getOptionsStore();
                if (isAutoConnectDevice) {
                    opt.setAutoConnectDevice(device.getName());
                    startAutoConnect();

                } else {
                    //Stop auto connect when a manual connection is made.
                    stopAutoConnect();
                }

            } catch (InitializationException ex) {
                SdkLog.error(TAG, "SDK Initialization Exception", ex);
            }

            boundDevice = device;

            // Loads the stored identity only if no credential is set yet. Loading is asynchronous,
            // so the DEVICE_BINDING_CHANGE event can arrive before the credential is ready.
            SmartCredential autoConnectSc = getCurrentIdentity();
            if (softwareCredential == null && autoConnectSc != null) {
                setCurrentIdentity(autoConnectSc);
            }

            notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.DEVICE_BINDING_CHANGE, boundDevice);
        }

        @Override
        public void unBind() {
            // Closes whatever disconnectDevice picks, then clears the binding even if a session
            // holder kept it, and reports a binding change with no device.
            SdkLog.error(TAG, "Unbind request for device:" + String.valueOf(boundDevice));
            closeConnection(boundDevice);
            boundDevice = null;

            notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.DEVICE_BINDING_CHANGE, null);
        }

        @Override
        public void initializeBLEComponents() {
            // Safe to call repeatedly: the singleton BLE service is fetched once and one listener
            // is registered. Below API 18 both stay null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (btleService == null) {
                    btleService = BluetoothLEService.getInstance(BluetoothService.this.getApplicationContext());
                }

                if (bleEventsListener == null) {
                    bleEventsListener = new BleEventsListener();
                    btleService.addServiceListener(bleEventsListener);
                }
            } else {
                SdkLog.error(TAG, "BLE not supported on this device");
            }
        }

        @Override
        public void setRssiConnectionThreshold(NamedBluetoothDevice device, int rssi) {
            // Reads, extends and re-encodes the stored proximity set. Store failures are only
            // logged.
            try {
                OptionsStore opt = DataStore.getOptionsStore();
                Set<ProximityDevice> proximityDeviceSet = opt.decodeProximityDisconnect();
                proximityDeviceSet.add(new ProximityDevice(device.getName(), rssi));
                opt.setProximityDisconnect(ProximityDevice.encode(proximityDeviceSet));
            } catch (Exception e) {
                SdkLog.error(TAG, "SDK Initialization Exception", e);
            }
        }

        @Override
        public void setAutoConnectDisabledForSession(boolean disable) {
            // startAutoConnect checks this before starting a thread, and each AutoConnectThread
            // pass checks it too. onDestroy sets it to true.
            autoConnectDisabledForSession.set(disable);
        }

        @Override
        public void setAutoConnectEnabled(boolean autoConnect) {
            try {
                OptionsStore options = DataStore.getOptionsStore();
                options.setAutoConnect(autoConnect);
            } catch (InitializationException e) {
                SdkLog.info(TAG, "Unable to persist auto connect device and identity");
            }
        }

        @Override
        public boolean isClassic(NamedBluetoothDevice device) {
            return isClassicDevice(device);
        }

        @Override
        public SmartCredential getCurrentIdentity() {
            // The stored auto-connect identity name wins, and the current credential name is used
            // otherwise. The name is looked up in the credential store, and the result is null if
            // both names are missing or the store fails.
            try {
                OptionsStore opt = DataStore.getOptionsStore();
                String selectedAutoConnectIdentity = opt.getAutoConnectIdentity() == null ? opt.getCurrentSmartCredentialName() : opt.getAutoConnectIdentity();

                if (selectedAutoConnectIdentity != null) {
                    SmartCredentialStore store = SmartCredentialStore.getInstance(getApplicationContext());
                    return store.getSmartCredentialWithName(selectedAutoConnectIdentity);
                }
            } catch (InitializationException ex) {
                SdkLog.error(TAG, "SDK Initialization Exception", ex);
            }

            return null;
        }

        @Override
        public void startDiscovery(String identityNm) {
            // The anonymous subclass sends the monitor's state changes to signal-strength
            // listeners. The instance is reused, so each call only changes the monitored identity
            // name.
            if (btWorker == null) {
                btWorker = new ProximityMonitor(getApplicationContext()) {
                    @Override
                    protected void notifyConnectionState(BluetoothConnectionStatus connStatus, BluetoothConnectionDetail connDetail, int rssi) {
                        notifySignalStrength(connStatus, connDetail, rssi);
                    }
                };
            }
            btWorker.startMonitoring(identityNm);
        }

        @Override
        public void stopDiscovery() {
            if (btWorker != null) {
                btWorker.stopMonitoring();
            }
        }

        @Override
        public void setCurrentIdentity(SmartCredential smartCredential) {
            // AsyncTask.execute runs tasks one after another on the serial executor, so the
            // credential field changes later. The identity name is stored at once.
            new SetCredentialTask(smartCredential).execute();

            try {
                OptionsStore options = DataStore.getOptionsStore();
                options.setAutoConnectIdentity(smartCredential.getName());
            } catch (InitializationException ex) {
                SdkLog.error(TAG, "SDK Initialization Exception", ex);
            }
        }

        @Override
        public void removeBTDevice(String deviceName) {
            //Remove the named device from the BT store
            try {
                // Removes every entry whose name matches without regard to case, then writes the
                // whole list back.
                OptionsStore opt = DataStore.getOptionsStore();
                List<NamedBluetoothDevice> btDeviceList = opt.decodeBTPairedDevices();
                for (Iterator<NamedBluetoothDevice> it = btDeviceList.iterator(); it.hasNext(); ) {
                    NamedBluetoothDevice value = it.next();
                    if (value.getName().equalsIgnoreCase(deviceName)) {
                        it.remove();
                    }
                }
                opt.setBTPairedDevices(NamedBluetoothDevice.encode(btDeviceList));
            } catch (Exception ex) {
                SdkLog.error(TAG, "SDK Initialization Exception", ex);
            }
        }

        @Override
        public void addBTDevice(NamedBluetoothDevice device) {
            // Add device name to bluetooth store if it isn't there.
            try {
                OptionsStore opt = DataStore.getOptionsStore();
                List<NamedBluetoothDevice> btDeviceList = opt.decodeBTPairedDevices();

                // The duplicate check compares names exactly, so a name that differs only in case
                // is added, even though removeBTDevice would remove both.
                if (!isDeviceInStore(device.getName())) {
                    btDeviceList.add(device);
                    opt.setBTPairedDevices(NamedBluetoothDevice.encode(btDeviceList));
                }
            } catch (Exception ex) {
                SdkLog.error(TAG, "SDK Initialization Exception", ex);
            }
        }

        @Override
        public boolean isDeviceInStore(String deviceName) {
            try {
                OptionsStore opt = DataStore.getOptionsStore();
                List<NamedBluetoothDevice> btDeviceList = opt.decodeBTPairedDevices();

                for (NamedBluetoothDevice value : btDeviceList) {
                    if (value.getName().equals(deviceName)) {
                        SdkLog.info(TAG, "Device:" + deviceName + "is already in store. Skipping");
                        return true;
                    }
                }
            } catch (Exception ex) {
                SdkLog.error(TAG, "SDK Initialization Exception", ex);
            }
            return false;
        }

        @Override
        public void clearBTDeviceStore() {
            try {
                OptionsStore opt = DataStore.getOptionsStore();
                // Stores the encoding of a null list, which empties the stored device list.
                opt.setBTPairedDevices(NamedBluetoothDevice.encode(null));
            } catch (Exception ex) {
                SdkLog.error(TAG, "SDK Initialization Exception", ex);
            }

        }

        @Override
        public void connect() {

            // Opens no link itself. It checks that an identity and a binding exist, starts loading
            // the credential if needed and turns off stored auto-connect; connection tasks come
            // from getBluetoothServiceFinder and startAutoConnect.
            SmartCredential autoConnectSc = getCurrentIdentity();
            if (softwareCredential == null && autoConnectSc != null) {
                setCurrentIdentity(autoConnectSc);
            }
            // A credential still loading in the background counts as present.
            if (softwareCredential == null && autoConnectSc == null) {
                notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.ERROR_MISSING_IDENTITY, null);
                return;
            }
            SdkLog
                    .info(TAG, "SC loaded:" + String.valueOf(softwareCredential));

            // A missing binding is reported only after the identity check, so with neither present
            // clients see ERROR_MISSING_IDENTITY.
            if (boundDevice == null) {
                notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.ERROR_MISSING_DEVICE_BINDING, null);
                return;
            }

            // A manual connect turns stored auto-connect off and tells listeners why.
            if (isAutoConnectEnabled()) {
                setAutoConnectEnabled(false);
                notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.DEVICE_AUTO_CONNECT_DISABLED_BY_MANUAL_CONNECT, null);
            }
        }

        private boolean isAutoConnectDevice;

        public PollingTask createServiceFinder() {
            // Snapshot of the bound device. With none, an RfcommConnection with no device reports
            // SERVICE_COMM_ERROR when built, and its run does nothing because no socket exists.
            NamedBluetoothDevice device = boundDevice;
            return device == null ? new RfcommConnection(null) : createDeviceFinder(device);
        }

        @Override
        public List<NamedBluetoothDevice> getBondedDevices() {
            // Reloads from the adapter on each call, so the list reflects bonding changes.
            loadPairedDevices();
            return namedPairedDevices;
        }

        @Override
        public void enableMonitorRSSI() {
            // Clears the disabled flag before registering, and registers only if the receiver is
            // not registered already.
            disabledMonitoringRSSI.set(false);
            if (bluetoothReceiverRegistered.compareAndSet(false, true)) {
                registerDiscoveryReceiver();
            }
        }
    }

    /**
     * Connection task for classic devices. The constructor builds the socket and records the
     * binding, and run connects through a service-record lookup, falling back to channel 1. It may
     * gate auto-connect on signal strength, then starts the session thread.
     */
    private class RfcommConnection extends PollingTask {
        // RFCOMM connection protocols
        private final UUID SERVICE_UUID = UUID.fromString("F2C6FB99-7DA3-40B5-AAA0-B8377ED0D8E4");
        private final NamedBluetoothDevice device;

        private RfcommConnection(NamedBluetoothDevice device) {
            // A fresh empty holder makes getConnectedDevice2 return null until the session thread
            // stores the device, which lets the auto-connect thread and the receiver treat the
            // service as unconnected.
            connectedDevice = new AtomicReference<>();
            this.device = device;
            // Use a temporary object that is later assigned to socket
            BluetoothSocket tmp = null;

            // Get a RFCOMM socket to connect with the given BluetoothDevice
            try {
                // Get a BluetoothSocket to connect with the given BluetoothDevice, 
                // using the UUID obtained from service discovery
                if (device != null) {
                    tmp = bluetoothAdapter.getRemoteDevice(device.getAddress()).
                            createRfcommSocketToServiceRecord(SERVICE_UUID);
                } else {
                    notifyServiceEvent(
                            BluetoothConnectionStatus.DISCONNECTED,
                            BluetoothConnectionDetail.SERVICE_COMM_ERROR, null);
                }
            } catch (IOException e) {
                // Only reachable with a non-null device, because the null branch throws nothing.
                SdkLog.error(TAG, "Error creating RFCOMM socket for " + device.getName() + ": " + e.getMessage());

                notifyServiceEvent(
                        BluetoothConnectionStatus.DISCONNECTED,
                        BluetoothConnectionDetail.SERVICE_COMM_ERROR, null);
            }
            // Binds the device when nothing is bound, so run's binding check passes for
            // auto-connect tasks.
            if (boundDevice == null) {
                boundDevice = device;
            }

            // Null when the device was null or socket creation failed, in which case run does
            // nothing.
            socket.set(tmp);
        }


        /**
         * Synchronized with isReady, so an abort and a normal close do not close the same socket
         * twice.
         */
        private synchronized void closeSocket() {
            SdkLog.info(TAG, "Close socket called??");

            if (socket.get() != null) {
                try {
                    socket.get().close();
                } catch (IOException ioex) {
                    SdkLog.info(TAG, "Problem closing Bluetooth socket: " + ioex.getMessage());
                }
                socket.set(null);
            }
        }

        @Override
        public synchronized boolean isReady() {
            SdkLog.info(TAG, "Trying to abort auto connect for some reason");

            closeSocket();

            RssiMonitor tmon = rssiMonitor.get();
            if (tmon != null) {
                tmon.stopMonitoring();
            }
            return true;
        }

        @Override
        public void run() {
            // Nothing happens without a socket. A socket with no binding is closed and dropped.
            if (socket.get() != null) {
                if (boundDevice == null) {
                    SdkLog.error(TAG, "No Binding exists");
                    closeSocket();
                } else {
                    // Cancel discovery because it will slow down the connection
                    bluetoothAdapter.cancelDiscovery();

                    SdkLog.info(TAG, "BluetoothServiceFinder: Waiting to connect to " + device.getName());

                    try {
                        // Connect the device through the socket. This will block
                        // until it succeeds or throws an exception
                        socket.get().connect();
                    } catch (IOException connectException) {

                        SdkLog.error(TAG, "Bluetooth Socket threw an exception: " + connectException.getMessage());

                        try {
                            // Fall back to a socket created on channel 1 without an SDP lookup
                            SdkLog.error(TAG, "Trying Fallback.. ");

                            // The hidden createRfcommSocket(int) method is looked up by reflection
                            // and called with channel 1.
                            Method m = socket.get().getRemoteDevice()
                                    .getClass()
                                    .getMethod("createRfcommSocket", new Class[]{int.class});
                            // The remote device is taken before closeSocket, which sets the socket
                            // field to null.
                            BluetoothDevice remote = socket.get().getRemoteDevice();
                            closeSocket();
                            socket.set((BluetoothSocket) m.invoke(remote, 1));

                            // Waits 500 ms between closing the first socket and connecting the
                            // replacement.
                            Thread.sleep(500);

                            // Try to establish the fallback socket
                            socket.get().connect();

                            SdkLog.info(TAG, "BluetoothServiceFinder: Connected through fallback socket to " + device.getName() + " checking the UUIDs..");

                            // The fallback skips the service lookup, so the connection is accepted
                            // only if the device lists this service's UUID. Otherwise the
                            // exception below closes it.
                            boolean foundAppUuid = false;
                            for (ParcelUuid appUuid : socket.get().getRemoteDevice().getUuids()) {
                                if (appUuid.toString().equalsIgnoreCase(SERVICE_UUID.toString())) {
                                    foundAppUuid = true;
                                    break;
                                }
                            }

                            if (!foundAppUuid) {
                                throw new Exception("Connected without Acme Service");
                            }

                            SdkLog.info(TAG, "BluetoothServiceFinder: Successfully connected to Acme service through fallback socket to " + device.getName());

                        } catch (Exception closeException) {
                            SdkLog.error(TAG, "Couldn't establish Bluetooth connection:" + closeException.getMessage());
                            closeSocket();

                            // When the failing device is the stored auto-connect device and
                            // auto-connect is on, this throws. AutoConnectThread catches it,
                            // sleeps 2000 ms and tries again. Other failures report
                            // DEVICE_NOT_REACHABLE and end the attempt.
                            if (isAutoConnectEnabled2()
                                    && ((getAutoConnectDeviceName() != null && getAutoConnectDeviceName().equals(device.getName())))) {
                                //The auto-connect device can't be connected; clear out any bindings
                                boundDevice = null;
                                connectedDevice = null;
                                throw new IllegalStateException("AutoConnect node " + device.getName() + " cannot be reached.");
                            }
                            notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.DEVICE_NOT_REACHABLE, null);
                            boundDevice = null;
                            connectedDevice = null;

                            //Can't do anything more with this
                            return;
                        }
                    }

                    SdkLog.info(TAG, "BluetoothServiceFinder: Successfully connected to " + device.getName());

                    // With auto-connect on, the link is accepted only if the signal meets the
                    // stored threshold, auto-connect is still on, a credential is loaded and the
                    // SDK allows use. Each failed gate closes or leaves the link and either throws
                    // for a retry or reports.
                    if (isAutoConnectEnabled2()) {
                        //Make sure the signal is within threshold before connecting
                        rssiMonitor.set(new RssiMonitor(device, true));
                        if (rssiMonitor.get().isRunning()) {
                            SdkLog.info(TAG, "Must check RSSI for AutoConnect!");
                            // Usually one pass: the monitor is running, so the loop sleeps 2000
                            // ms, reads the last sample and stops the monitor, which ends the
                            // loop. Only interrupted sleeps take more passes, up to 5. MAX_VALUE
                            // stays if no sample was read.
                            int rssi = Integer.MAX_VALUE;
                            rssiMonitor.get().start();
                            //Wait for a valid signal strength before allowing the connection
                            for (int i = 0; rssiMonitor.get().isRunning() && i < 5; i++) {
                                try {
                                    Thread.sleep(2000);
                                    rssi = rssiMonitor.get().getLastRssi();
                                    rssiMonitor.get().stopMonitoring();
                                } catch (IllegalStateException ex) {
                                    SdkLog.info(TAG, "No data yet for RSSI value; sleep then try again");
                                } catch (InterruptedException ex) {
                                    SdkLog.info(TAG, "Sleep waiting on RSSI data was interupted; try again");
                                }
                            }


                            // A reading at or below Short.MIN_VALUE means no usable signal.
                            // isReady closes the socket and the exception makes AutoConnectThread
                            // retry after 2000 ms.
                            if (rssi <= Short.MIN_VALUE) {
                                isReady();
                                throw new IllegalStateException("AutoConnect RSSI signal could not be determined.");
                            }

                            // Next the reading is compared with the stored threshold. For example,
                            // with threshold -70, -80 aborts and retries, while -60 passes.
                            SdkLog.info(TAG, "Got RSSI value for AutoConnect: " + rssi);
                            //Otherwise, Compare RSSI with supplied threshold
                            if (rssi < rssiMonitor.get().getThreshold()) {
                                isReady();
                                throw new IllegalStateException("AutoConnect RSSI signal is not strong enough.");
                            }
                        }

                        // Auto-connect may have been switched off during the RSSI wait.
                        if (!isAutoConnectEnabled2()) {
                            SdkLog.info(TAG, "AutoConnect is no longer applicable!");
                            return;
                        }

                        try {
                            DataStore.getOptionsStore();
                        } catch (InitializationException e) {
                            SdkLog.error(TAG, "SDK Initialization Exception", e);
                        }

                        // The credential may still be loading on SetCredentialTask's thread.
                        if (softwareCredential == null) {
                            SdkLog.error(TAG, "Auto-connect identity has not been set!");
                            notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.ERROR_MISSING_IDENTITY, null);
                            return;
                        }

                        if (!SmartCredentialSDK.isActivationOrUsageAllowed(false)) {
                            SdkLog.info(TAG, "AutoConnect cannot be established to an identity which cannot be used on an unsecured device");
                            isReady();
                            notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.ERROR_SDK_USAGE_INSECURE_DEVICE_DISABLED, null);
                            return;
                        }
                    }

                    //Start the communication session, whether or not this is an auto-connect device
                    new Thread() {
                        // Session thread. It takes the socket's streams, records the device's
                        // current connection, publishes it in connectedDevice and blocks in
                        // runCommandLoop until the session ends. The task's run returns as soon as
                        // this starts, so the auto-connect thread finishes its attempt.
                        public void run() {

                            try {
                                InputStream inputStream = socket.get().getInputStream();
                                OutputStream outputStream = socket.get().getOutputStream();

                                device.setCurrentConnection(socket.get());

                                // The holder may have been set to null by a failure path or a BLE
                                // callback since the task was built.
                                if (connectedDevice == null) { 
                                    connectedDevice = new AtomicReference<NamedBluetoothDevice>();
                                }
                                connectedDevice.set(device);

                                // The auto-connect flag read here picks which CONNECTED detail
                                // listeners receive first.
                                runCommandLoop(inputStream, outputStream, isAutoConnectEnabled2());

                            } catch (IOException eio) {

                                SdkLog.error(TAG, "Error setting up communication with Bluetooth Reader -> "
                                        + Log.getStackTraceString(eio));

                                closeSocket();
                                // With auto-connect on, a stream setup failure is only logged.
                                if (!isAutoConnectEnabled2()) {
                                    notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.SERVICE_COMM_ERROR, null);
                                }
                            }

                        }
                    }.start();

                }
            }
        }
    }

    /**
     * Connection task for BLE devices. It leaves the link and APDU exchange to BluetoothLEService
     * and only records the result in connectedDevice and boundDevice.
     */
    private class BleConnection extends PollingTask {

        private final NamedBluetoothDevice device;

        private BleConnection(NamedBluetoothDevice device) {
            // Same holder reset as RfcommConnection, so the service counts as unconnected until a
            // CONNECTED result arrives.
            connectedDevice = new AtomicReference<>();
            this.device = device;

            if (device == null) {
                notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.SERVICE_COMM_ERROR, null);
            } else if (boundDevice == null) {
                boundDevice = device;
            }
        }

        /**
         * Abort hook for AutoConnectThread.stopListening: it disconnects whatever disconnectDevice
         * picks and always returns true.
         */
        @Override
        public synchronized boolean isReady() {
            SdkLog.info(TAG, "Trying to abort auto connect for some reason");

            disconnectDevice();
            return true;
        }

        @Override
        public void run() {
            SdkLog.info(TAG, "SC loaded:" + String.valueOf(softwareCredential));

            // Same identity and SDK checks as the RFCOMM auto-connect path, but with no
            // signal-strength gate.
            if (isAutoConnectEnabled2()) {

                try {
                    DataStore.getOptionsStore();
                } catch (InitializationException e) {
                    SdkLog.error(TAG, "SDK Initialization Exception", e);
                }

                if (softwareCredential == null) {
                    SdkLog.error(TAG, "Auto-connect identity has not been set!");
                    notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.ERROR_MISSING_IDENTITY, null);
                    return;
                }

                if (!SmartCredentialSDK.isActivationOrUsageAllowed(false)) {
                    SdkLog.info(TAG, "AutoConnect cannot be established to an identity which cannot be used on an unsecured device");
                    isReady();
                    notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.ERROR_SDK_USAGE_INSECURE_DEVICE_DISABLED, null);
                    return;
                }
            }

            // The BLE service gets the device address, the current credential (possibly null when
            // auto-connect is off) and the auto-connect flag, and returns a result object that run
            // uses directly.
            BluetoothLEConnectionResult stuff =
                    btleService.connect(
                            device.getAddress(),
                            softwareCredential, isAutoConnectEnabled2());


            // A null result counts as unreachable and is reported with the device.
            if (stuff == null) {
                notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.DEVICE_NOT_REACHABLE, device);
            } else {
                SdkLog.info(TAG, "BLE connection Thread returned with detail:" + stuff.getDetail());
                // CONNECTED records the device. DISCONNECTED clears session and binding and, with
                // auto-connect on, throws so AutoConnectThread retries. Other statuses change
                // nothing.
                switch (stuff.getStatus()) {
                    case CONNECTED:
                        if (connectedDevice == null) {
                            connectedDevice = new AtomicReference<NamedBluetoothDevice>();
                        }
                        connectedDevice.set(device);
                        break;
                    case DISCONNECTED:
                        connectedDevice = null;
                        boundDevice = null;

                        if (isAutoConnectEnabled2()) {
                            throw new IllegalStateException("AutoConnect node " + device.getName() + " cannot be reached.");
                        }
                        break;
                    default:
                        break;
                }


            }
        }
    }

    /**
     * Auto-connect attempt thread. Each pass finds the bonded device whose name matches the stored
     * auto-connect name and runs a connection task for it on this thread. It retries only when
     * that task throws IllegalStateException.
     */
    private class AutoConnectThread extends Thread {

        private AtomicBoolean runningAutoconnectListener = new AtomicBoolean();
        private OptionsStore options;
        private AtomicReference<PollingTask> finder = new AtomicReference<>();

        public AutoConnectThread() {
            // Without an adapter the thread starts out not running, so run's loop never runs.
            runningAutoconnectListener.set(bluetoothAdapter != null);

            try {
                options = DataStore.getOptionsStore();
            } catch (InitializationException e) {
                SdkLog.error(TAG, "SDK Initialization Exception", e);
            }

        }

        public boolean isRunning() {
            return runningAutoconnectListener.get();
        }

        /**
         * Only the call that flips running from true to false aborts the task in flight, through
         * its isReady. Later calls and calls with no task return true.
         */
        public boolean stopListening() {
            if (runningAutoconnectListener.compareAndSet(true, false)) {
                SdkLog.info(TAG, "Requesting AutoConnectListener to stop");
                PollingTask task = finder.get();
                if (task != null) {
                    return task.isReady();
                }
            }

            return true;
        }

        public void run() {
            NamedBluetoothDevice autoConnect = null;
            while (runningAutoconnectListener.get()) {
                SdkLog.info(TAG, "Autoconnect attempt is now taking place");
                // Checked on every pass, so switching auto-connect off during the 2000 ms retry
                // sleep ends the loop on the next pass.
                if (autoConnectDisabledForSession.get() || !isAutoConnectEnabled2()) {
                    //Auto connect is off; stop the listener
                    runningAutoconnectListener.set(false);
                } else {
                    SdkLog
                            .info(TAG, "First loop:Bound device is:" + String.valueOf(boundDevice));

                    //A different device can be picked for autoConnect, regardless of bound-state
                    String autoConnectId = options.getAutoConnectDevice();

                    // Safe to dereference: the constructor left running false when there was no
                    // adapter.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

                    autoConnect = null;
                    if (pairedDevices != null) {
                        for (BluetoothDevice dev : pairedDevices) {
                            String deviceName = dev.getName();
                            SdkLog.info(TAG, "Bounded device:" + deviceName);
                            // Names are compared without regard to case, and the first bonded
                            // match wins.
                            if (deviceName != null && deviceName.equalsIgnoreCase(autoConnectId)) {
                                autoConnect = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                                        new NamedBluetoothDevice(dev, deviceName, dev.getAddress(), dev.getType())
                                        :
                                        new NamedBluetoothDevice(dev, deviceName, dev.getAddress(), -1);

                                break;
                            }
                        }
                    }

                    // With no matching bonded device, stored auto-connect is switched off and its
                    // device name cleared, but only while the adapter is enabled; a disabled
                    // adapter's bonded list does not show pairings, so the setting is kept.
                    if (autoConnect == null) {
                        if (bluetoothAdapter.isEnabled()) {
                            options.setAutoConnect(false);
                            options.setAutoConnectDevice(null);
                            SdkLog.info(TAG, "AutoConnect turned off since " + autoConnectId + " is no longer paired.");
                        }
                    } else {
                        //We have a valid auto-connect device
                        if (isRunning() && getConnectedDevice2() == null) {

                            // Skipped when another session is already recorded or stopListening
                            // ran meanwhile.
                            try {

                                //Set up a finder that will create an autoconnect payload
                                finder.set(createDeviceFinder(autoConnect));
                                // The task runs on this thread. For RFCOMM it blocks through
                                // connect and the RSSI wait, and returns once the session thread
                                // starts. For BLE it returns with the connect result.
                                finder.get().run();

                            } catch (IllegalStateException isex) {
                                SdkLog.warn(TAG, isex.getMessage());
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException ex) {
                                }
                                // The finally block clears the task before the loop continues, so
                                // stopListening during the sleep has nothing to abort.
                                continue;//Don't set listener to false if we end here
                            } finally {
                                // Cleared after each attempt, so a late stopListening does not
                                // close a socket a finished task handed to its session thread.
                                finder.set(null);
                            }
                        }
                    }

                    //Stop listening after this attempt
                    runningAutoconnectListener.set(false);
                }
            }

            SdkLog.info(TAG, "AutoConnectListener is no longer running");
        }
    }

    /**
     * Repeats Bluetooth discovery rounds so that the receiver gets ACTION_FOUND readings for one
     * device. It runs only when a threshold is stored for that device name, matched without regard
     * to case.
     */
    private class RssiMonitor extends Thread {
        private AtomicBoolean running = new AtomicBoolean();
        /**
         * Read by the receiver: it decides whether RSSI disconnects are reported to listeners and
         * whether results are ignored once no session exists.
         */
        private boolean isAutoConnectRequest = false;
        private NamedBluetoothDevice device;
        /**
         * Holds the RssiFilter made from the stored threshold. It stays null when no threshold is
         * found, and every accessor below then returns a neutral value or throws.
         */
        private AtomicReference<RssiFilter> rssiCollect = new AtomicReference<RssiFilter>();

        public RssiMonitor(NamedBluetoothDevice device, boolean isAutoConnectRequest) {
            this.device = device;
            this.isAutoConnectRequest = isAutoConnectRequest;
            //If we can't initialize a filter with a stored threshold, we don't want this thread to go running ...
            running.set(loadRssiThreshold());
        }

        private boolean loadRssiThreshold() {

            try {
                Set<ProximityDevice> storedDevicesRssi = DataStore.getOptionsStore().decodeProximityDisconnect();
                for (ProximityDevice binding : storedDevicesRssi) {
                    if (binding.getName().equalsIgnoreCase(device.getName())) {
                        rssiCollect.set(new RssiFilter(binding.getRssi()));
                        return true;
                    }
                }
            } catch (Exception ex) {
                SdkLog.error(TAG, "Unable to initialize MonitorRSSI: " + ex.toString());
            }

            return false;
        }

        /**
         * Takes the service's lock so notify is legal and wakes the run loop's wait, which then
         * sees running false. Only the first call does anything.
         */
        public void stopMonitoring() {

            synchronized (BluetoothService.this) {
                if (running.compareAndSet(true, false)) {
                    SdkLog.info(TAG, "Requesting MonitorRSSI to stop: " + Thread.currentThread().getId());
                    BluetoothService.this.notify();

                }
            }
        }

        public boolean isDisconnectRssi(short signal) {
            RssiFilter filter = rssiCollect.get();
            if (filter == null) {
                SdkLog.warn(TAG, "isDisconnect(value) No collector for RSSI values!");
                return false;
            }

            return filter.addSample(signal);
        }

        public boolean isRunning() {
            return running.get();
        }

        /**
         * Integer.MIN_VALUE when there is no filter, so the auto-connect check "rssi < threshold"
         * can never reject.
         */
        public int getThreshold() {
            RssiFilter filter = rssiCollect.get();
            if (filter == null) {
                SdkLog.warn(TAG, "getThreshold() No collector for RSSI values!");
                return Integer.MIN_VALUE;
            }

            return filter.getValue();
        }

        /**
         * No filter means the signal is never reported lost.
         */
        public boolean isDisconnect() {
            RssiFilter filter = rssiCollect.get();
            if (filter == null) {
                SdkLog.info(TAG, "isDisconnect() No collector for RSSI values!");
                return false;
            }

            return filter.isSignalLost();
        }

        /**
         * Throws IllegalStateException instead of returning a value when there is no filter; the
         * RFCOMM auto-connect wait catches it and sleeps again.
         */
        public int getLastRssi() throws IllegalStateException {
            RssiFilter filter = rssiCollect.get();
            if (filter == null) {
                SdkLog.warn(TAG, "getLastValue() No collector for RSSI values!");
                throw new IllegalStateException();
            } else {
                return filter.getLastSample();
            }
        }

        public NamedBluetoothDevice getDevice() {
            return device;
        }

        public boolean isAutoConnect() {
            return isAutoConnectRequest;
        }

        /**
         * Each cycle starts discovery, marks the round active and arms a 5000 ms timer that
         * cancels discovery if the round has not ended. It waits on the service's lock until the
         * receiver ends the round or stopMonitoring is called, then pauses 1000 ms. A round
         * therefore lasts until ACTION_DISCOVERY_FINISHED, which the timer's cancel forces within
         * about 5000 ms.
         */
        public void run() {
            SdkLog.info(TAG, "MonitorRSSI started with thread id:" + Thread.currentThread().getId());
            boolean c = false;
            while (running.get()) {
                c = bluetoothAdapter.startDiscovery();
                if (c) {
                    //Protect against a long-running RSSI check
                    performingDiscovery.set(true);
                    // A new Timer per round, cancelled right after the wait, so no timer thread is
                    // left over between rounds.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (performingDiscovery.get()) {
                                bluetoothAdapter.cancelDiscovery();
                            }
                        }
                    }, 5000);

                    synchronized (BluetoothService.this) {


                        // The loop re-checks both flags after each wake-up, so a notify for
                        // another reason does not end the round early.
                        while (performingDiscovery.get() && running.get()) {
                            try {
                                BluetoothService.this.wait();
                            } catch (InterruptedException ex) {
                                break;
                            }
                        }
                    }

                    // Cancelling the timer stops a pending cancel from cutting short a later
                    // round.
                    timer.cancel();

                    if (running.get()) {
                        //Sleep a bit before the next discovery
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            continue;
                        }

                    } else {
                        // Stopped mid-round: ends the discovery this monitor started.
                        bluetoothAdapter.cancelDiscovery();
                        break;
                    }
                } else {
                    break;
                }
            }

            // Running is still true here only when startDiscovery returned false, since every
            // other exit follows a stop.
            if (running.compareAndSet(true, false)) {
                SdkLog.info(TAG, "MonitorRSSI: Failed to start Bluetooth Discovery");
            }

            SdkLog.info(TAG, "MonitorRSSI stopped");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Loads the credential off the main thread. setCurrentIdentity runs it on the serial executor
     * and onCreate on the thread pool executor.
     */
    private class SetCredentialTask extends AsyncTask<Void, Integer, Void> {
        private SmartCredential mIdentity;

        public SetCredentialTask(SmartCredential smartCredential) {
            this.mIdentity = smartCredential;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            SdkLog.info(TAG, "doInBackground software SC:" + mIdentity.getName());
            setSoftwareCredential(mIdentity);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SdkLog.info(TAG,"Bluetooth service onCreate() been called");
        // The options store must be ready first, because the receiver, preloading and every
        // connection path read it.
        DataStore.init(this);
        // Null on hardware without Bluetooth. loadPairedDevices then does nothing and
        // AutoConnectThread never runs.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Acme SC SDK");

        // Registered on creation, so the receiver handles broadcasts as soon as any RSSI monitor
        // exists.
        if (bluetoothReceiverRegistered.compareAndSet(false, true)) {
            registerDiscoveryReceiver();
        }

        OptionsStore options = null;
        try {
            options = DataStore.getOptionsStore();

            // Same identity choice as getCurrentIdentity: the stored auto-connect identity,
            // otherwise the current credential name.
            String selectedAutoConnectIdentity = options.getAutoConnectIdentity() == null ? options.getCurrentSmartCredentialName() : options.getAutoConnectIdentity();

            if (selectedAutoConnectIdentity != null) {
                SmartCredentialStore store = SmartCredentialStore.getInstance(getApplicationContext());
                SmartCredential smartCredential = store.getSmartCredentialWithName(selectedAutoConnectIdentity);
                if (smartCredential != null) {
                    // Preloads the credential so a later auto-connect or manual connect finds it
                    // set.
                    new SetCredentialTask(smartCredential).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } catch (InitializationException e) {
            SdkLog.error(TAG, "SDK Initialization Exception", e);
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SdkSettings config = SdkSettings.getInstance();
            SdkLog.info(TAG,"Starting BluetoothService as a foreground Service");

            //Run as a foreground service on Android O and later
            Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Tapping the notification opens the system's app-details settings screen for the
            // configured package.
            appSettingsIntent.setData(Uri.parse("package:" + config.getAppPackageName()));
            PendingIntent pendingAppSettingsIntent = PendingIntent.getActivity(getApplicationContext(),
                    0, appSettingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            NotificationChannel serviceChannel = new NotificationChannel("BluetoothService_service",
                    "BluetoothService",
                    NotificationManager.IMPORTANCE_NONE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(serviceChannel);
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "BluetoothService_service")
                    .setCategory("service")
                    .setPriority(Notification.PRIORITY_MIN)
                    .setSmallIcon(config.getNotificationIcon())
                    .setContentIntent(pendingAppSettingsIntent)
                    .setContentTitle(config.getNotificationTitle())
                    .setContentText(config.getNotificationText())
                    .build();

            // Foreground notification id 110, which onTaskRemoved cancels along with id 42.
            startForeground(110, notification);
        }
        SdkLog.info(TAG, "Bluetooth service onCreate() been complete");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        SdkLog.info(TAG,"Bluetooth service onDestroy() been called");

        // Auto-connect is switched off before the disconnect, so restarts triggered by it (such as
        // the receiver's ACL handler calling startAutoConnect) find it disabled.
        autoConnectDisabledForSession.set(true);
        disconnectDevice();
        if (autoConnectListener != null && autoConnectListener.isRunning()) {
            autoConnectListener.stopListening();
        }

        // Unregisters only if still registered, because disableRssiMonitoring may already have
        // done it.
        if (bluetoothReceiverRegistered.compareAndSet(true, false)) {
            unregisterReceiver(bluetoothReceiver);

        }
    }

    /**
     * Returns START_STICKY so that the system recreates the service after it is stopped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SdkLog.info(TAG, "Bluetooth service has been started");
        // A new Handler is made on each start command, tied to the calling thread's looper.
        handler = new Handler();
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Clears both notifications this service posts, the foreground one (110) and the one
        // closeStreams cancels (42).
        super.onTaskRemoved(rootIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(42);
        notificationManager.cancel(110);
    }

    /**
     * Register Bluetooth discovery receivers
     */
    private void registerDiscoveryReceiver() {
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // These are the three actions onReceive handles.
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(bluetoothReceiver, filter);
    }

    /**
     * Covers both a null holder and an empty one, which different paths leave behind.
     */
    private NamedBluetoothDevice getConnectedDevice2() {
        return connectedDevice != null ? connectedDevice.get() : null;
    }

    /**
     * Sends BLE service events on to the service's listeners. Disconnects also clear the session
     * and binding, because the BLE path has no command loop to do it.
     */
    private class BleEventsListener implements BluetoothLEServiceListener {

        @Override
        public void onPeripheralScanned(BluetoothConnectionDetail detail, NamedBluetoothDevice device) {
            notifyBleScannedPeripheral(device, detail);
        }

        @Override
        public void onConnectionStateChanged(BluetoothLEConnectionResult result) {
            // A disconnect first clears session and binding and forces a status refresh. With
            // auto-connect on, the disconnect event itself is then suppressed except for the
            // listed GATT codes.
            if (result.getStatus() == BluetoothConnectionStatus.DISCONNECTED) {
                //This is a disconnection event from a BluetoothGattCallback
                // - let's make sure the GUI understands
                connectedDevice = null;
                boundDevice = null;
                notifyServiceEvent(BluetoothConnectionStatus.CONNECTED, BluetoothConnectionDetail.REFRESH_STATUS, null);
                SdkLog.info(TAG, "Disconnected. GATT status code:" + result.getGattStatus());

                // GATT status 19, 8 and 0 are reported to listeners even with auto connect on
                if (result.getGattStatus() != 19 && result.getGattStatus() != 8 && result.getGattStatus() != 0
                        && isAutoConnectEnabled2()) {
                    return;
                }
            }

            // Connected and other non-disconnect results are always forwarded with their own
            // status, detail and device.
            notifyServiceEvent(result.getStatus(), result.getDetail(), result.getDevice());
        }
    }
}
