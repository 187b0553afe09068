package com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradaria.pivd.R;
import com.bradaria.pivd.activity.DeviceListActivity;
import com.solrator.identityGuard.mobilesc.sdk.DataStore;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothService;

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
     * offering the reader's GATT service; the reader found is listed under the new devices.
     */
    @Test
    public void deviceListShowsAReaderFoundByBleScan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A reader in range advertises the reader service; a phone nearby advertises nothing.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert("00:11:22:33:44:55", "Office reader", true));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert("00:11:22:33:44:66", "Someone's phone", false));
        // The system runs the service the screen starts and hands its binder to the binding.
        SmartCredentialSDK.initialize(app);
        DataStore.init(app);
        BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
                service.onBind(new Intent(app, BluetoothService.class)));

        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(3, list.getAdapter().getItemCount()); // two headers and the reader
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        boolean shown = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tvDeviceName);
            shown |= name != null && "Office reader".contentEquals(name.getText());
        }
        assertTrue("the scanned reader is not listed", shown);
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
