package com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE;

import java.util.HashMap;
import java.util.Map;

/**
 * UUIDs of the BLE reader peer's GATT service. The service UUID is this SDK's own choice (the
 * computer-side peer offers the same); the two characteristics are the ones the service reads and
 * writes (ff00 authenticated, ff01 open), and the descriptor is the standard client
 * characteristic configuration descriptor that switches indications on.
 */
public final class BleUuids {

    public static final String SERVICE_UUID = "0000ff10-0000-1000-8000-00805f9b34fb";
    public static final String DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    private static final Map<String, String> NAMES = new HashMap<String, String>();

    static {
        NAMES.put(SERVICE_UUID, "BT_SERVICE_UUID");
        NAMES.put("0000ff00-0000-1000-8000-00805f9b34fb", "BT_SERVICE_AUTH_CHARACTERISTIC_UUID");
        NAMES.put("0000ff01-0000-1000-8000-00805f9b34fb", "BT_SERVICE_OPEN_CHARACTERISTIC_UUID");
        NAMES.put(DESCRIPTOR_UUID, "CLIENT_CHARACTERISTIC_CONFIGURATION");
    }

    private BleUuids() {
    }

    public static String getNameForUuid(String uuid, String defaultName) {
        String name = NAMES.get(uuid.toLowerCase());
        return name == null ? defaultName : name;
    }
}
