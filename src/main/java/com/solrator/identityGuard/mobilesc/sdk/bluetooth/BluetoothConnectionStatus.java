package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

/**
 * State of the link to a computer-side Bluetooth reader, as reported to service listeners.
 */
public enum BluetoothConnectionStatus {
    CONNECTED,
    DISCONNECTED,
    DISCOVERED,
    NON_DISCOVERABLE,
    AUTO_CONNECT_ERROR
}
