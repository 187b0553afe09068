/*
 * Defines the factory that turns an optional map of extras into a beacon payload builder and
 * supplies the callbacks used when a beacon is sent.
 */
package com.lanrilor.bizlib.beacon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.base.beacon.api.BeaconCallbacks;

import java.util.Map;

public interface BeaconFactory {
    @NonNull
    BeaconPayloadBuilder createBeacon(@Nullable Map<String, String> extras);
    @NonNull
    BeaconCallbacks getBeaconCallbacks();
}
