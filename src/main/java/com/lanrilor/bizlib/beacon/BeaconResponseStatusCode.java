package com.lanrilor.bizlib.beacon;

/**
 * The "Status" the console puts in a beacon reply, as BeaconMessage reads it.
 */
public enum BeaconResponseStatusCode {
    UNKNOWN,
    SUCCESS,
    DEVICE_RECORD_INVALID,
    HTTP_PRECON_FAILED
}
