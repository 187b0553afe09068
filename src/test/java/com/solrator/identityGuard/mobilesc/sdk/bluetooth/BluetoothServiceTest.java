package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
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
        BluetoothServiceInterface api = startService(context);
        NamedBluetoothDevice pc = new NamedBluetoothDevice(null, "Office PC", "00:11:22:33:44:55", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothReaderPeerStandIn reader = connect(api, pc);
        byte[] select = {0, (byte) 0xa4, 4, 0, 9, (byte) 0xa0, 0, 0, 3, 8, 0, 0, 0x10, 0};
        byte[][] replies = talk(() -> new byte[][] {{(byte) reader.open()}, reader.requestAtr(), reader.transmit(select)}, new CountDownLatch(0));
        reader.close();

        assertEquals(1, replies[0][0]); // the phone did not know this reader's key yet
        assertEquals(0x3b, replies[1][0] & 0xff);
        byte[] response = replies[2];
        assertEquals(0x61, response[0] & 0xff);
        assertEquals(0x90, response[response.length - 2] & 0xff);
    }

    /**
     * Proximity: with a stored RSSI threshold, a connected reader found by discovery three times in
     * a row below it is disconnected; a sample at or above the threshold starts the count again.
     */
    @Test
    public void disconnectsAReaderThatMovesOutOfRange() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothServiceInterface api = startService(context);
        NamedBluetoothDevice pc = new NamedBluetoothDevice(null, "Office PC", "00:11:22:33:44:55", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        api.addBTDevice(pc);
        api.setRssiConnectionThreshold(pc, -70);
        List<BluetoothConnectionDetail> events = new CopyOnWriteArrayList<>();
        api.addListener(new BluetoothServiceListener() {
            public void serviceEvent(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, NamedBluetoothDevice device) {
                if (status == BluetoothConnectionStatus.DISCONNECTED) {
                    events.add(detail);
                }
            }
            public void signalStrengthEvent(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, int rssi) {
            }
            public void scannedBLEPeripheral(BluetoothConnectionDetail detail, NamedBluetoothDevice device) {
            }
        });
        BluetoothReaderPeerStandIn reader = connect(api, pc);
        CountDownLatch readerStays = new CountDownLatch(1);
        talk(() -> new byte[][] {{(byte) reader.open()}, reader.requestAtr()}, readerStays);
        assertEquals("Office PC", api.getConnectedDevice().getName());
        events.clear(); // binding reports the change of bound reader

        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        Shadows.shadowOf(found).setName("Office PC");
        for (int rssi : new int[] {-80, -85, -60, -80, -85}) {
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, found).putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
            ShadowLooper.idleMainLooper();
        }
        assertTrue(events.toString(), events.isEmpty());
        assertEquals("Office PC", api.getConnectedDevice().getName());

        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, found).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -90));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(BluetoothConnectionDetail.RSSI_BELOW_THRESHOLD), events);
        assertNull(api.getConnectedDevice());
        readerStays.countDown();
        reader.close();
    }

    private static BluetoothServiceInterface startService(Context context) throws Exception {
        SmartCredentialSDK.initialize(context);
        DataStore.init(context);
        DataStore.getOptionsStore().setAutoConnect(false); // no auto-connect listener races the test's own connection
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothService service = Robolectric.buildService(BluetoothService.class).create().startCommand(0, 1).get();
        BluetoothServiceInterface api = (BluetoothServiceInterface) service.onBind(new Intent(context, BluetoothService.class));
        api.setCurrentIdentity(SmartCredentialStore.getInstance(context).getSmartCredentials()[0]);
        for (int i = 0; i < 5000 && field(service, "softwareCredential") == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(2);
        }
        return api;
    }

    /** Binds the reader and starts the service's RFCOMM connection; the peer speaks on its socket. */
    private static BluetoothReaderPeerStandIn connect(BluetoothServiceInterface api, NamedBluetoothDevice pc) throws Exception {
        api.bind(pc, false);
        PollingTask finder = api.createServiceFinder();
        BluetoothSocket socket = ((AtomicReference<BluetoothSocket>) field(serviceOf(api), "socket")).get();
        ShadowBluetoothSocket link = Shadows.shadowOf(socket);
        new Thread(finder).start();
        return new BluetoothReaderPeerStandIn(link.getOutputStreamSink(), link.getInputStreamFeeder());
    }

    /**
     * Runs the reader's side of an exchange on its own thread while the main looper idles. That
     * thread then waits for {@code stay}: the socket's pipe breaks once the thread writing into it
     * has ended.
     */
    private static byte[][] talk(Callable<byte[][]> exchange, CountDownLatch stay) throws Exception {
        CompletableFuture<byte[][]> replies = new CompletableFuture<>();
        new Thread(() -> {
            try {
                replies.complete(exchange.call());
                stay.await();
            } catch (Exception e) {
                replies.completeExceptionally(e);
            }
        }).start();
        for (int i = 0; i < 20000 && !replies.isDone(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(2);
        }
        try {
            return replies.get(1, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    private static Object serviceOf(BluetoothServiceInterface api) throws Exception {
        for (Field f : api.getClass().getDeclaredFields()) {
            if (f.getType() == BluetoothService.class) {
                f.setAccessible(true);
                return f.get(api);
            }
        }
        throw new AssertionError("no service behind the binder");
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = BluetoothService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
