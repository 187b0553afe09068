/*
 * Builds the settings menu once, in onCreate, from the console's switches. It keeps a list of row
 * titles and a list of target screens in the same order, so a tapped row's position picks the
 * screen to open.
 */
package com.bradaria.pivd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.bradaria.pivd.R;
import com.bradaria.pivd.task.PivdManagedConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings menu: signed documents when PDF signing is enabled, Bluetooth login when the
 * console enables it for Entrust, and changing the PIN.
 */
public class CustomSettingsActivity extends AppCompatActivity {

    /**
     * Kept in step with the adapter's titles: entry i is the screen for row i. It is a field
     * because the click listener reads it after onCreate has returned.
     */
    private final List<Class<?>> targets = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<>();
        if (PivdManagedConfig.isPdfSigningEnabled()) {
            titles.add(getString(R.string.signed_documents));
            targets.add(SignedDocumentsActivity.class);
        }
        if (PivdManagedConfig.isEntrustBluetoothLoginEnabled(this)) {
            titles.add(getString(R.string.bluetooth_login));
            targets.add(DeviceListActivity.class);
        }
        // Changing the PIN is always added, and always last. With signing off and Bluetooth on,
        // the rows are Bluetooth login and change PIN, and position 1 opens
        // SetPinOnUpgradeActivity.
        titles.add(getString(R.string.change_keystore_pin));
        targets.add(SetPinOnUpgradeActivity.class);

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, targets.get(position))));
        setContentView(list);
        setTitle(R.string.settings);
    }
}
