/*
 * Hosts the device list fragment in one container. When the list reports an info request, it swaps
 * in that device's settings fragment and keeps the list on the back stack.
 */
package com.bradaria.pivd.activity;

import androidx.appcompat.app.AppCompatActivity;
import android.os.Bundle;

import com.bradaria.pivd.R;
import com.bradaria.pivd.auth.DeviceAdapter;
import com.bradaria.pivd.fragment.DeviceListFragment;
import com.bradaria.pivd.fragment.DeviceSettingsFragment;

/**
 * Lists the Bluetooth smart card readers for Entrust Bluetooth login; a device's info icon opens
 * that device's settings.
 */
public class DeviceListActivity extends AppCompatActivity implements DeviceAdapter.DeviceInfoListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_fragment);
        // On recreation the fragment manager restores the list itself, and adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, DeviceListFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public void onInfoRequested(String name) {
        // The back stack entry lets Back pop the settings and show the list again.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, DeviceSettingsFragment.newInstance(name))
                .addToBackStack(null)
                .commit();
    }
}
