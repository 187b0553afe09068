package com.lanrilor.bizlib.beacon;

import androidx.annotation.g0;
import androidx.annotation.h0;

import app.base.beacon.api.BeaconCallbacks;

import java.util.Map;

/**
 * Supplies the payload builder and the callbacks a beacon send needs.
 */
public interface BeaconFactory {
    @g0
    BeaconPayloadBuilder createBeacon(@h0 Map<String, String> extras);
    @g0
    BeaconCallbacks getBeaconCallbacks();
}
