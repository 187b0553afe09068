package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

/**
 * Receives the Bluetooth reader service's events.
 */
public interface BluetoothServiceListener {

    void serviceEvent(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, NamedBluetoothDevice device);

    void signalStrengthEvent(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, int rssi);

    void scannedBLEPeripheral(BluetoothConnectionDetail detail, NamedBluetoothDevice device);
}
