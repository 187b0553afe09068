/*
 * A process-wide singleton that decides whether the device lies inside any configured geofence
 * area and reports the outcome to one registered listener. checkGeofence stores the activity in a
 * weak reference, reads the GeofencingSettingsV2 settings and the location permission, then hands
 * off to handleLocationState. That method starts LocationTracker updates and tests the last known
 * fix. Later fixes come back from the tracker through updateLocation, which re-checks the settings
 * and the session and reports a violation when the device is outside every area. Listener
 * callbacks that take an activity fire only while the weakly held activity is still alive.
 */
package com.lanrilor.geofencing;

import android.app.Activity;
import android.location.Location;

import com.lanrilor.login.session.SessionManager;
import com.lanrilor.sdk.configuration.SdkSettings;
import com.lanrilor.sdk.configuration.GeofenceArea;
import com.lanrilor.sdk.context.SDKContextHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Geofencing manager
 */
@SuppressWarnings("Convert2Diamond")
public class GeofencingManager {
    private static final String TAG = "GeofencingUtility";
    private static GeofencingManager instance;
    private GeofencingListener listener;
    /**
     * One tracker per manager. On each location change it calls back into getInstance().
     */
    LocationTracker tracker = new LocationTracker();
    /**
     * The reference is weak so the manager does not keep a finished activity alive. It starts
     * empty, so activity-based notifications are dropped until checkGeofence stores one.
     */
    private WeakReference<Activity> activityRef = new WeakReference<Activity>(null);
    /**
     * checkGeofence sets this to true when permission is missing, and a successful inside check
     * clears it. requestLocationPermission receives it, and a true value there suppresses another
     * permission prompt.
     */
    private boolean insideGeofence = false;

    private GeofencingManager() {
    }

    public static synchronized GeofencingManager getInstance() {
        if (instance == null) {
            instance = new GeofencingManager();
        }
        return instance;
    }

    public void checkGeofence(Activity activity) {
        if (activity == null) {
            return;
        }
        activityRef = new WeakReference<Activity>(activity);
        SdkSettings appResourceId = (SdkSettings) SDKContextHolder.getInstance().getSdkSettings();
        boolean settingGeofencing = appResourceId.getBoolean("GeofencingSettingsV2", "EnableGeofencing");
        int numberOfAreas = appResourceId.getInt("GeofencingSettingsV2", "GeofenceAreaCount");
        // A count of zero areas disables the check even when the enable flag is on.
        if (settingGeofencing && numberOfAreas > 0) {
            boolean permissionStatus = tracker.requestLocationPermission(activity, insideGeofence);
            // Without permission the flag becomes true, so the next checkGeofence call does not
            // prompt again.
            insideGeofence = !permissionStatus;
            // The permission result goes in as isInside and false as permissionStatus. A granted
            // permission therefore starts tracking, while a missing one ends in stopGeofencing and
            // onGeofenceStopped.
            handleLocationState(permissionStatus, activity, false);

        }
    }

    /**
     * Checks the location against the configured geofence areas.
     *
     * @param location
     * @return true if the current location from the current geopoint is within the selected geofence radius. false if the current location from the current geopoint
     * is not within the selected geofence radius
     */
    public boolean isWithinGeofence(Location location) {
        SdkSettings appResourceId = (SdkSettings) SDKContextHolder.getInstance().getSdkSettings();
        ArrayList<GeofenceArea> geofencelocations = appResourceId.getEntries();
        int numberOfAreas = appResourceId.getInt("GeofencingSettingsV2", "GeofenceAreaCount");
        // Tests the first GeofenceAreaCount entries in order and returns as soon as one contains
        // the location.
        for (int i = 0; i < numberOfAreas; i++) {
            double centerXCoordinate = geofencelocations.get(i).getCenterX();
            double centerYCoordinate = geofencelocations.get(i).getCenterY();
            double geofenceRadius = geofencelocations.get(i).getRadius();

            Location specifiedLocation = new Location("console");
            // The X coordinate is used as latitude and the Y coordinate as longitude.
            specifiedLocation.setLatitude(centerXCoordinate);
            specifiedLocation.setLongitude(centerYCoordinate);

            // distanceTo returns metres, and the radius is compared against that directly. The
            // boundary counts as inside: a fix 200 m from a centre with radius 200 is within the
            // area.
            double distanceBetween = location.distanceTo(specifiedLocation);
            if (!(distanceBetween > geofenceRadius)) {
                return true;
            }
        }
        return false;
    }

    public void notifyListenerError(GeofencingErrorType type) {
        Activity activity = null;
        activity = activityRef.get();
        if (activity != null && listener != null) {
            listener.onGeofenceError(activity, type);
        }
    }

    /**
     * There are four outcomes. Inside an area, the listener is notified and the flag is cleared.
     * Outside every area, a violation is reported. With no usable fix, or no running updates, an
     * error is reported.
     */
    public void handleLocationState(boolean isInside, Activity activity, boolean permissionStatus) {
        if (isInside) {
            tracker.startLocationUpdates(activity);
            // This is false when permission is missing or neither provider is enabled, which leads
            // to GEOFENCING_FIX_ERROR.
            if (tracker.isLocationUpdating()) {
                Location location = tracker.getLastKnownLocation(activity);
                // A fix at exactly latitude 0 and longitude 0 is treated like having no fix.
                if (location != null && (Double.compare(location.getLatitude(), 0.0) != 0 || Double.compare(location.getLongitude(), 0.0) != 0)) {
                    boolean isGeofence = isWithinGeofence(location);
                    if (isGeofence) {
                        notifyInsideGeofence();
                        insideGeofence = false;
                    } else {
                        reportError(GeofencingErrorType.GEOFENCING_LIMIT_ERROR);
                    }
                } else {
                    notifyListenerError(GeofencingErrorType.GPS_NETWORK_DISABLED_ERROR);
                }
            } else {
                notifyListenerError(GeofencingErrorType.GEOFENCING_FIX_ERROR);
            }
        } else if (permissionStatus) {
            if (!isInside)
                notifyListenerError(GeofencingErrorType.LOCATION_PERMISSION_ERROR);
        } else if (!isInside) {
            stopGeofencing();
        }
    }

    public void notifyInsideGeofence() {
        if (listener != null) {
            listener.onInsideGeofence();
        }
    }



    /**
     * Stores the location and checks it against the geofence while geofencing is enabled and a
     * session is active; otherwise stops location tracking if an activity is known
     *
     * @param location Location that was returned by the service
     */
    public void updateLocation(Location location) {
        SdkSettings appResourceId = (SdkSettings) SDKContextHolder.getInstance().getSdkSettings();
        boolean settingGeofencing = appResourceId.getBoolean("GeofencingSettingsV2", "EnableGeofencing");
        int numberOfAreas = appResourceId.getInt("GeofencingSettingsV2", "GeofenceAreaCount");
        Activity currentActivity = activityRef.get();
        // Without a live activity, the session counts as not started.
        boolean isSessionActive = currentActivity != null ? SessionManager.getInstance(currentActivity).isSessionStarted() : false;
        if (settingGeofencing && numberOfAreas > 0 && isSessionActive) {
            // Storing the fix lets the next getLastKnownLocation call return it instead of
            // querying the providers.
            tracker.setLastLocation(location);
            // getInstance() here returns this same singleton.
            if (!(GeofencingManager.getInstance().isWithinGeofence(location))) {
                GeofencingManager.getInstance().reportError(GeofencingErrorType.GEOFENCING_LIMIT_ERROR);
            }
        } else if (currentActivity != null) {
            // Tracking stops when geofencing is off, no areas are set, or the session has ended.
            // Without a live activity, nothing is stopped and updates keep arriving.
            stopLocationTracking(currentActivity);
        }
    }

    /**
     * Violations go to onGeofenceViolation, while notifyListenerError routes to onGeofenceError.
     */
    public void reportError(GeofencingErrorType type) {
        Activity activity = null;
        activity = activityRef.get();
        if (activity != null && listener != null) {
            listener.onGeofenceViolation(activity, type);
        }
    }

    public void stopGeofencing() {
        Activity activity = null;
        activity = activityRef.get();
        if (activity != null && listener != null) {
            listener.onGeofenceStopped(activity);
        }
    }

    public boolean isInsideGeofence() {
        return insideGeofence;
    }

    public synchronized void setListener(GeofencingListener listener) {
        this.listener = listener;
    }

    public void setInsideGeofence(boolean insideGeofence) {
        this.insideGeofence = insideGeofence;
    }

    public void notifyGeofenceStart() {
        Activity activity = activityRef.get();
        if (activity != null && listener != null) {
            listener.onGeofenceStart(activity);
        }
    }

    /**
     * Stops the location tracking service from handling any further location updates
     * @param activity: Currently active activity that requested location updates
     */
    public void stopLocationTracking(Activity activity) {
        tracker.stopLocationUpdates(activity);
    }

    public synchronized void clearListener() {
        this.listener = null;
    }
}
