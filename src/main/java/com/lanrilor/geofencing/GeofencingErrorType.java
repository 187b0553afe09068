package com.lanrilor.geofencing;

/**
 * Why a geofence check failed or blocked: outside every area, no location provider on, no fix,
 * or no location permission.
 */
public enum GeofencingErrorType {
    GEOFENCING_LIMIT_ERROR,
    GPS_NETWORK_DISABLED_ERROR,
    GEOFENCING_FIX_ERROR,
    LOCATION_PERMISSION_ERROR
}
