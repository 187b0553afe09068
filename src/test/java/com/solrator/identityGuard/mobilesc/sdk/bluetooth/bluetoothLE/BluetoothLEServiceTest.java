package com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bradaria.pivd.R;
import com.bradaria.pivd.activity.DeviceListActivity;
import com.bradaria.pivd.auth.BluetoothServiceHelper;
import com.solrator.identityGuard.mobilesc.sdk.DataStore;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothService;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothServiceInterface;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLEServiceTest {

    /**
     * Job: the device list screen binds the Bluetooth reader service, which scans for BLE readers
     * offering the reader's GATT service; a reader the service already knows is listed first with
     * its settings, a new one under the new devices. Its settings screen forgets the known reader.
     */
    @Test
    public void deviceListShowsReadersFoundByBleScanAndForgetsOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Two readers in range advertise the reader service; a phone nearby advertises nothing.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert("00:11:22:33:44:55", "Office reader", true));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert("00:11:22:33:44:77", "Lab reader", true));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert("00:11:22:33:44:66", "Someone's phone", false));
        // The system runs the service the screen starts and hands its binder to the binding.
        SmartCredentialSDK.initialize(app);
        DataStore.init(app);
        BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
        BluetoothServiceInterface api = (BluetoothServiceInterface) service.onBind(new Intent(app, BluetoothService.class));
        api.addBTDevice(new NamedBluetoothDevice(null, "Office reader", "00:11:22:33:44:55", BluetoothDevice.DEVICE_TYPE_LE));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class), (IBinder) api);
        // The screens' process-wide helper starts unbound, as in a new process.
        Field helper = BluetoothServiceHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);

        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(4, list.getAdapter().getItemCount()); // two headers and the two readers
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        assertEquals("Office reader", ((TextView) list.getChildAt(1).findViewById(R.id.tvDeviceName)).getText().toString());
        assertEquals("Lab reader", ((TextView) list.getChildAt(3).findViewById(R.id.tvDeviceName)).getText().toString());

        View settings = list.getChildAt(1).findViewById(R.id.imageInfoIcon);
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        screen.findPreference("pref_forget_device").performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(api.isDeviceInStore("Office reader"));
    }

    private static ScanResult advert(String address, String name, boolean readerService) throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // Flags, then the complete list of 16-bit service UUIDs (ff10, little-endian) or none.
        byte[] bytes = readerService ? new byte[] {2, 1, 6, 3, 3, 0x10, (byte) 0xff} : new byte[] {2, 1, 6};
        ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, bytes);
        return new ScanResult(device, record, -60, 0L);
    }
}
