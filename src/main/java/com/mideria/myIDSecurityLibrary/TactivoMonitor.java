/*
 * Watches for an external smart-card terminal through the MTKTerminals library and hands the
 * terminal it finds to MyIDSecurityLibraryPrivate as an identity source. The constructor checks
 * that the manager app is installed and starts asynchronous initialisation. The initialized
 * callback then runs a background DeviceTask scan and registers a receiver for attach and detach
 * broadcasts, which start further open scans or close tasks. A fair one-permit semaphore guards
 * _tactivoDeviceName, the name of the registered terminal, so racing scans register at most one
 * reader while it is set. stop and the _performInitialisation flag, checked under the object lock,
 * make a late initialisation callback back out instead of registering anything.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.galnevan.android.mtk.api.PBInitializedCallback;
import com.galnevan.android.mtk.api.mtksmartcardio.MTKTerminals;
import com.galnevan.android.mtk.api.smartcardio.CardException;
import com.galnevan.android.mtk.api.smartcardio.CardTerminal;
import com.galnevan.android.mtk.api.smartcardio.CardTerminals;
import com.galnevan.android.mtk.api.smartcardio.TerminalFactory;

import java.util.List;
import java.util.concurrent.Semaphore;

class TactivoMonitor implements PBInitializedCallback {
    private Context _context;
    private MyIDSecurityLibraryPrivate _myIDSecurityLibraryPrivate;
    private boolean _tactivoManagerPresent;
    /**
     * Cleared by stop; once false, initialized closes MTKTerminals instead of starting scans or
     * registering the receiver.
     */
    private boolean _performInitialisation;
    /**
     * Set only after the receiver is registered, so stop calls MTKTerminals.close only when
     * initialisation ran to the end.
     */
    private boolean _completedInitialisation;
    private BroadcastReceiver _broadcastReceiver;
    /**
     * Name of the terminal currently registered as identity source, or null; non-null makes later
     * open scans return early.
     */
    private String _tactivoDeviceName;
    /**
     * Created in initialized with one permit and fairness, so only one task at a time tests and
     * sets _tactivoDeviceName.
     */
    private Semaphore _semaphore;
    private DeviceTask _scanTask;

    /**
     * Background job whose single Boolean parameter picks the action: true scans the terminal list
     * and registers a terminal, false forgets the current terminal and closes the identity source.
     */
    private class DeviceTask extends AsyncTask<Object, Void, Void> {
        @Override
        public Void doInBackground(Object... parameters) {
            // A task cancelled while still queued does nothing once it starts.
            if (isCancelled()) {
                return null;
            }
            boolean openDevice = (boolean) parameters[0];
            if (openDevice) {
                doOpenDeviceScan();
            } else {
                doCloseDevice();
            }
            return null;
        }

        private void doOpenDeviceScan() {
            // See if we can find the Tactivo
            final TerminalFactory factory = TerminalFactory.getDefault();
            final CardTerminals terminals = factory.terminals();
            final List<CardTerminal> list;

            if (isCancelled()) {
                return;
            }
            try {
                list = terminals.list();
            }
            catch (CardException e) {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "Listing terminals threw exception: " + e.getMessage());
                return;
            }
            // Only the first terminal listed is registered; after it _tactivoDeviceName is
            // non-null and the next iteration returns at the unlocked check.
            for (CardTerminal terminal : list) {
                if (isCancelled()) {
                    return;
                }
                // Unlocked fast check; it is repeated below under the semaphore.
                if (_tactivoDeviceName != null) {
                    MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Already got reader called: " + terminal.getName());
                    return;
                }
                try {
                    _semaphore.acquire();
                } 
                catch (InterruptedException e) {
                    MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Interrupted whilst waiting on semaphore[2]");
                    return;
                }
                // Rechecked after acquiring because another scan task may have registered a
                // terminal while this one waited.
                if (_tactivoDeviceName == null) {
                    MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Found reader called: " + terminal.getName());
                    _tactivoDeviceName = terminal.getName();
                    TactivoUSBReader usbReader = new TactivoUSBReader(_context,
                                                                      terminal,
                                                                      _tactivoDeviceName);
                    _myIDSecurityLibraryPrivate.registerTactivoIdentitySource(usbReader);
                }
                else {
                    MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Reader instance got set whilst we were waiting");
                }
                // Released on both branches so the next scan or close task can proceed.
                _semaphore.release();
            }
        }

        /**
         * Clears the name under the semaphore so a later scan can register a new terminal, then
         * closes the identity source even if the wait was interrupted.
         */
        private void doCloseDevice() {
            try {
                _semaphore.acquire();
                _tactivoDeviceName = null;
                _semaphore.release();
            }
            catch (InterruptedException e) {
                MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Interrupted whilst waiting on semaphore[3]");
            }
            _myIDSecurityLibraryPrivate.closeTactivoIdentitySource();
        }
    }

    /**
     * Probes the package manager for the manager app and starts MTKTerminals initialisation only
     * if it is installed; the result is reported back through the callback methods below.
     * _tactivoManagerPresent records the outcome so stop knows whether anything needs tearing
     * down.
     */
    public TactivoMonitor(Context context, MyIDSecurityLibraryPrivate myIDSecurityLibraryPrivate) {
        _context = context;
        _myIDSecurityLibraryPrivate = myIDSecurityLibraryPrivate;
        _tactivoManagerPresent = true;
        _performInitialisation = true;
        _completedInitialisation = false;
        String tactivoManagerName = "com.galnevan.android.mtk.manager";
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(tactivoManagerName, PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e) {
            MyIDSecurityLibraryPrivate.log(Log.INFO, "Check Tactivo Manager is installed");
            _tactivoManagerPresent = false;
        }
        if (_tactivoManagerPresent) {
            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Started Tactivo initialisation");
            MTKTerminals.initialize(_context, this);
        }
    }

    /**
     * interface method
     * Callback indicating that initialization failed.
     */
    @Override
    public void initializationFailed() {
        // No scan or receiver has been set up on this path, so closing the library is the only
        // cleanup.
        MyIDSecurityLibraryPrivate.log(Log.INFO, "Initialization of the Tactivo Manager failed - check its app is installed");
        MTKTerminals.close();
    }

    /**
     * interface method
     * Callback indicating that initialization is done.
     */
    @Override
    public void initialized() {
        // The name and semaphore are reset here, before any DeviceTask or the receiver can use
        // them.
        _tactivoDeviceName = null;
        _semaphore = new Semaphore(1, true);
        // stop already ran while initialisation was pending, so only the library is released.
        if (!_performInitialisation) {
            MTKTerminals.close();
            return;
        }
        _scanTask = new DeviceTask();
        // Initial scan picks up a terminal already attached when initialisation finishes.
        _scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Entering Tactivo's BroadcastReceiver's onReceive");
                final String action = intent.getAction();
                // An attach of a matching device type starts a fresh open scan only when no
                // terminal is registered; cancel(false) does not interrupt, so the old scan stops
                // at its next isCancelled check.
                if (action.equals("com.galnevan.android.mtk.DEVICE_ATTACHED")) {
                    final int deviceType = intent.getIntExtra("type", -1);
                    if (deviceType == 1 || deviceType == 3) {
                        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Attached Tactivo smartcard device ID: " + intent.getIntExtra("id", -1));
                        if (_tactivoDeviceName == null) {
                            _scanTask.cancel(false);
                            _scanTask = new DeviceTask();
                            _scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                        }
                    }
                }
                else if (action.equals("com.galnevan.android.mtk.DEVICE_DETACHED")) {
                    final int deviceType = intent.getIntExtra("type", -1);
                    if (deviceType == 1 || deviceType == 3) {
                        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Detached Tactivo smartcard device ID: " + intent.getIntExtra("id", -1));
                        // A detach cancels any running scan and queues a close task; the close
                        // task is not kept in _scanTask.
                        _scanTask.cancel(false);
                        new DeviceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
                    }
                }
            }
        };
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galnevan.android.mtk.DEVICE_DETACHED");
        intentFilter.addAction("com.galnevan.android.mtk.DEVICE_ATTACHED");
        // Uses the same lock as the synchronized stop, so stop either runs first and is seen
        // through _performInitialisation, or runs afterwards and finds the receiver and
        // _completedInitialisation already set.
        synchronized (this) {
            if (!_performInitialisation) {
                MTKTerminals.close();
                return;
            }
            _context.registerReceiver(broadcastReceiver, intentFilter);
            _broadcastReceiver = broadcastReceiver;
            if (!_performInitialisation) {
                return;
            }
            _completedInitialisation = true;
        }
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Tactivo's completed initialisation");
    }


    /**
     * Synchronized so it cannot interleave with the registration block in initialized.
     */
    public synchronized void stop() {
        if (_tactivoManagerPresent) {
            unregisterReceiver();
            if (_completedInitialisation) {
                MTKTerminals.close();
            }
        }
        // Any initialisation callback that arrives after this point only closes MTKTerminals.
        _performInitialisation = false;
    }

    /**
     * Nulls the field after unregistering, so a second call from stop or uninitialized only logs
     * instead of unregistering twice.
     */
    private void unregisterReceiver() {
        if (_broadcastReceiver != null) {
            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Unregistering Tactivo's BroadcastReceiver");
            _context.unregisterReceiver(_broadcastReceiver);
            _broadcastReceiver = null;
        }
        else {
            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "No Tactivo's BroadcastReceiver to unregister");
        }
    }

    /**
     * interface method
     * Callback indicating that the Tactivo manager has become uninitialised.
     */
    @Override
    public void uninitialized() {
        // Only the receiver is dropped here; MTKTerminals stays open and _completedInitialisation
        // stays set.
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "The Tactivo Manager has become uninitialized");
        unregisterReceiver();
    }
}
