/*
 * Keeps one process-wide handle on the SDK's Bluetooth service. connect starts the service when it
 * is not running, first initializing the SDK, the data store and a user activity event, and then
 * binds to it. The binding callback stores the binder as the service interface and notifies the
 * listener passed to connect. Callers must wait for onServiceBound before getBluetoothService
 * returns non-null. disconnect removes the service's listeners, clears the reference and unbinds.
 */
package com.bradaria.pivd.auth;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lanrilor.util.LanriLorLog;
import com.solrator.identityGuard.mobilesc.sdk.DataStore;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothService;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothServiceInterface;
import com.vmware.xsw.opdata.OperationalData;

public class BluetoothServiceHelper {
    private static final String TAG = "BluetoothServiceHelper";
    private static BluetoothServiceHelper instance;
    /**
     * Set only by onServiceConnected and cleared by onServiceDisconnected or disconnect; while
     * non-null, connect returns at once.
     */
    private BluetoothServiceInterface bluetoothService;
    private Context appContext;
    private ConnectionListener listener;
    /**
     * True once bindService accepted the request, even before onServiceConnected runs, so
     * disconnect can unbind a pending connection.
     */
    private boolean bound;

    public interface ConnectionListener {
        void onServiceBound();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast requires the binder returned by the service to implement the interface
            // itself.
            bluetoothService = (BluetoothServiceInterface) iBinder;
            // The listener is the one stored by the latest connect call that got past its early
            // return.
            listener.onServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothService = null;
        }
    };

    /**
     * Lazy double-checked creation: only the first caller's context is used, and later contexts
     * are ignored.
     */
    public static BluetoothServiceHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (BluetoothServiceHelper.class) {
                if (instance == null) {
                    instance = new BluetoothServiceHelper(context);
                }
            }
        }
        return instance;
    }

    private BluetoothServiceHelper(Context context) {
        // Keeping the application context means the singleton does not hold on to whatever
        // activity or component created it.
        this.appContext = context.getApplicationContext();
    }

    // Check whether the bluetooth service is already running
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, which is then matched by fully
        // qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void connect(ConnectionListener listener) {
        // An already connected helper keeps its old listener, so a listener passed here is never
        // called.
        if (bluetoothService != null) {
            return;
        }
        this.listener = listener;
        //Start the bluetooth service
        Intent serviceIntent = new Intent(appContext, BluetoothService.class);
        // Initialization and the activity event run only when the service is not yet running, so
        // rebinding to a live service skips them.
        if (!isServiceRunning(BluetoothService.class)) {
            SmartCredentialSDK.initialize(appContext);
            DataStore.init(appContext);
            OperationalData.INSTANCE.generateEvent(OperationalData.ActivityType.User);
            // A null result means the service could not be found, and no bind is attempted.
            if (null == appContext.startService(serviceIntent)) {
                LanriLorLog.error(TAG, "Unable to start entrust bluetooth service.");
                return;
            }
        }
        //Bind to the bluetooth service
        bound = appContext.bindService(serviceIntent, serviceConnection, 0);
        if (!bound)
            LanriLorLog.error(TAG, "Unable to bind to entrust bluetooth service.");
    }

    public void disconnect() {
        // Unbinds whenever a bind was made, including one whose connection is still pending.
        if (bluetoothService != null) {
            bluetoothService.removeAllListeners();
            bluetoothService = null;
        }
        if (bound) {
            bound = false;
            appContext.unbindService(serviceConnection);
        }
    }

    public BluetoothServiceInterface getBluetoothService() {
        return bluetoothService;
    }

}
