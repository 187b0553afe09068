/*
 * Runs the Bluetooth reader settings flow end to end in one test. A real BluetoothService is
 * created and its binder registered, so the activity's bind reaches that same instance. One reader
 * is seeded into the service's store and into the auto-connect preference. The list screen then
 * opens that reader's settings fragment, and the test clicks the forget preference. Each step
 * idles the main looper before its checks, so queued work such as the service connection and
 * fragment transactions has run. The final asserts read the service store and the default
 * preferences directly.
 */
package com.bradaria.pivd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradaria.pivd.R;
import com.bradaria.pivd.fragment.DeviceSettingsFragment;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothService;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothServiceInterface;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Bluetooth login settings: the device list binds the smart-credential reader service and lists
 * its readers; a reader's settings page forgets it, dropping it from the service's reader store
 * and from auto-connect, and goes back to the list.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    @Test
    public void aReadersSettingsForgetIt() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is built and created but never started, so the test keeps the very instance
        // whose binder the activity will be handed.
        BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
        Intent bind = new Intent(app, BluetoothService.class);
        BluetoothServiceInterface readers = (BluetoothServiceInterface) service.onBind(bind);
        // Registering the binder with the shadow application makes bindService for this component
        // connect to this service. Without it the activity would never get a readers interface.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class), service.onBind(bind));
        // Clearing first drops readers left by an earlier test, so the store holds only the one
        // added next.
        readers.clearBTDeviceStore();
        readers.addBTDevice(new NamedBluetoothDevice(null, "Office PC", "00:11:22:33:44:55", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        // commit writes synchronously, so the saved name is already on disk when the settings
        // fragment reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(DeviceSettingsFragment.AUTO_CONNECT_DEVICE_KEY, "Office PC").commit();

        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // Idling lets queued work such as the service connection run before the adapter is
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount()); // the paired and new-device headers; nothing scanned here

        // Asking for info by the reader's name puts its settings fragment in the container. The
        // idle that follows runs that fragment transaction.
        activity.onInfoRequested("Office PC");
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("Office PC", activity.getSupportActionBar().getTitle());
        // The switch is on only because the saved auto-connect name matches this reader.
        assertTrue(((androidx.preference.TwoStatePreference) settings.findPreference("pref_automatically_connect")).isChecked());

        settings.findPreference("pref_forget_device").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(readers.isDeviceInStore("Office PC"));
        // Forgetting leaves an empty string under the key rather than removing it, so the read
        // with a null default returns the empty string.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString(DeviceSettingsFragment.AUTO_CONNECT_DEVICE_KEY, null));
        // No back-stack entries means the settings fragment has been popped and the list is
        // showing again.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
