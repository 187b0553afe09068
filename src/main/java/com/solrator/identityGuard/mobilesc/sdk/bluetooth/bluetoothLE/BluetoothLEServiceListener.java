package com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE;

import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

/**
 * Receives the BLE reader link's events (scanned peripherals, connection changes).
 */
public interface BluetoothLEServiceListener {

    void onPeripheralScanned(BluetoothConnectionDetail detail, NamedBluetoothDevice device);

    void onConnectionStateChanged(BluetoothLEConnectionResult result);
}
