/*
 * Callbacks that GeofencingManager uses to report geofence start, stop, errors, violations and a
 * successful inside check. Every method except onInsideGeofence receives the activity the manager
 * is holding.
 */
package com.lanrilor.geofencing;

import android.app.Activity;

public interface GeofencingListener {

    void onGeofenceError(Activity activity, GeofencingErrorType errorType);

    void onInsideGeofence();

    void onGeofenceStart(Activity activity);

    void onGeofenceViolation(Activity activity, GeofencingErrorType errorType);

    void onGeofenceStopped(Activity activity);
}
