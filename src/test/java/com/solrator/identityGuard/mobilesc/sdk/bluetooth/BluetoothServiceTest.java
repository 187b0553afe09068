package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.solrator.identityGuard.mobilesc.sdk.DataStore;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.readerpeer.BluetoothReaderPeerStandIn;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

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

    /**
     * Job: a computer-side reader reaches the smart credential over RFCOMM: presence, session key
     * under the reader's RSA key, ATR, and an encrypted SELECT of the PIV application.
     */
    @Test
    public void servesTheCardToAReaderOverRfcomm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SmartCredentialSDK.initialize(context);
        DataStore.init(context);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothService service = Robolectric.buildService(BluetoothService.class).create().startCommand(0, 1).get();
        BluetoothServiceInterface api = (BluetoothServiceInterface) service.onBind(new Intent(context, BluetoothService.class));
        api.setAutoConnectEnabled(false);
        api.setCurrentIdentity(SmartCredentialStore.getInstance(context).getSmartCredentials()[0]);
        for (int i = 0; i < 5000 && field(service, "softwareCredential") == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(2);
        }
        api.bind(new NamedBluetoothDevice(null, "Office PC", "00:11:22:33:44:55", BluetoothDevice.DEVICE_TYPE_CLASSIC), false);
        PollingTask finder = api.createServiceFinder();
        BluetoothSocket socket = ((AtomicReference<BluetoothSocket>) field(service, "socket")).get();
        ShadowBluetoothSocket link = Shadows.shadowOf(socket);
        new Thread(finder).start();

        BluetoothReaderPeerStandIn reader = new BluetoothReaderPeerStandIn(link.getOutputStreamSink(), link.getInputStreamFeeder());
        byte[] select = {0, (byte) 0xa4, 4, 0, 9, (byte) 0xa0, 0, 0, 3, 8, 0, 0, 0x10, 0};
        FutureTask<byte[][]> conversation = new FutureTask<>(() ->
                new byte[][] {{(byte) reader.open()}, reader.requestAtr(), reader.transmit(select)});
        new Thread(conversation).start();
        for (int i = 0; i < 20000 && !conversation.isDone(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(2);
        }
        byte[][] replies = conversation.get(1, java.util.concurrent.TimeUnit.MILLISECONDS);
        reader.close();

        assertEquals(1, replies[0][0]); // the phone did not know this reader's key yet
        assertEquals(0x3b, replies[1][0] & 0xff);
        byte[] response = replies[2];
        assertEquals(0x61, response[0] & 0xff);
        assertEquals(0x90, response[response.length - 2] & 0xff);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
