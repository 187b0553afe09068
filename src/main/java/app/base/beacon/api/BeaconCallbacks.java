package app.base.beacon.api;

import android.content.Context;

import com.lanrilor.bizlib.beacon.BeaconResponseStatusCode;
import com.lanrilor.net.ServerAddress;

/**
 * Receives what a beacon send learns (status, console version, server date) and names where
 * beacons go.
 */
public interface BeaconCallbacks {

    void setBeaconResponseStatusCode(BeaconResponseStatusCode responseStatusCode);

    void setBeaconReceivedOn(long timestamp);

    void setConsoleVersion(String version);

    void resetSecureChannel(Context context);

    ServerAddress getBeaconServerAddress();
}
