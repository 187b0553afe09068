package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.solrator.identityGuard.mobilesc.sdk.DataStore;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {

    /**
     * Job: the Bluetooth reader service runs in the foreground under the app's name, and keeps the
     * reader list and each reader's proximity and auto-connect settings.
     */
    @Test
    public void keepsReaderListAndProximitySettings() {
        Context context = RuntimeEnvironment.getApplication();
        SmartCredentialSDK.initialize(context);
        DataStore.init(context);
        BluetoothService service = Robolectric.buildService(BluetoothService.class).create().startCommand(0, 1).get();
        Notification notification = Shadows.shadowOf(service).getLastForegroundNotification();
        assertEquals(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString(),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        BluetoothServiceInterface api = (BluetoothServiceInterface) service.onBind(new Intent(context, BluetoothService.class));
        api.clearBTDeviceStore();
        NamedBluetoothDevice reader = new NamedBluetoothDevice(null, "Office PC", "00:11:22:33:44:55", BluetoothDevice.DEVICE_TYPE_CLASSIC);

        api.addBTDevice(reader);
        api.addBTDevice(reader);
        api.setRssiConnectionThreshold(reader, -70);
        api.setAutoConnectEnabled(true);

        assertEquals(1, api.getBTDevices().size());
        assertTrue(api.isDeviceInStore("Office PC"));
        assertEquals(-70, api.getRssiConnectionThreshold(reader));
        assertTrue(api.isAutoConnectEnabled());
        api.removeBTDevice("office pc");
        assertFalse(api.isDeviceInStore("Office PC"));
    }
}
