/*
 * Registers itself with the system LocationManager for network and GPS updates, using a ten-minute
 * interval and a 100-meter minimum distance, once fine-location permission is granted. It forwards
 * each new fix to GeofencingManager. startLocationUpdates is the only place locationManager is
 * assigned, so getLastKnownLocation can query providers only after it has run; before that, it
 * returns just what setLastLocation gave. onLocationChanged never updates lastLocation, so a
 * cached value is returned until setLastLocation replaces it.
 */
package com.lanrilor.geofencing;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanrilor.util.LanriLorLog;

public class LocationTracker implements LocationListener
{
    private static final String TAG = "GeofenceTracker";
    //minimum location updates in meters
    private static final long MIN_DISTANCE_METERS = 100;
    //location update interval set as 10 minute
    private static final long MIN_TIME_MILLIS = 10 * 60 * 1000;
    /**
     * The request code passed to requestPermissions, which the activity's permission result
     * callback can compare against.
     */
    public static final int PERMISSION_REQUEST_CODE = 500;
    LocationManager locationManager;
    Location lastLocation;
    boolean locationUpdatesActive = false;

    protected boolean isLocationUpdating() {
        return locationUpdatesActive;
    }

    public boolean requestLocationPermission(Activity activity, boolean isInsideGeofence) {
        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            // Inside a geofence the permission prompt is skipped, and the method just returns
            // false.
            if (!isInsideGeofence)
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
            return false;
        }
    }

    protected Location getLastKnownLocation(Activity activity) {
        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // The null check runs before isProviderEnabled, so providers are skipped if startLocationUpdates
            // never set locationManager.
            if (lastLocation == null && locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            // GPS is tried only when the network step left lastLocation null. For example, with
            // the network provider off and GPS on, the GPS fix is used.
            if (lastLocation == null && locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        }
        return lastLocation;
    }

    protected void startLocationUpdates(Activity activity) {
        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (activity == null || permission != PackageManager.PERMISSION_GRANTED)
            return;
        try {
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // If both providers are disabled, no listener is added and locationUpdatesActive is
            // not changed.
            if (gpsProviderEnabled || networkProviderEnabled) {
                locationUpdatesActive = true;
                // Each enabled provider gets its own registration with the same interval and
                // distance, and both deliver to this listener.
                if (networkProviderEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_MILLIS, MIN_DISTANCE_METERS, this);
                }
                if (gpsProviderEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            MIN_TIME_MILLIS, MIN_DISTANCE_METERS, this);
                }
            }
        } catch (IllegalStateException ex) {
            // A registration failure is only logged and is not reported to the caller.
            LanriLorLog.error("Exception in registering for location services");
        }
    }

    protected void stopLocationUpdates(Activity activity) {
        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (activity == null || permission != PackageManager.PERMISSION_GRANTED)
            return;
        // Calling this before startLocationUpdates does nothing, because locationManager is still
        // null.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            // removeUpdates unregisters this listener from every provider at once, so one call
            // covers both network and GPS.
            locationUpdatesActive = false;
        }
    }

    protected void setLastLocation(Location lastLoc) {
        this.lastLocation = lastLoc;
    }

    @Override
    public void onLocationChanged(Location loc) {
        GeofencingManager.getInstance().updateLocation(loc);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
