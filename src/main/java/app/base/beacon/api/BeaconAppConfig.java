package app.base.beacon.api;

import app.channel.config.SecureChannelSessionConfig;

/**
 * App configuration a beacon is built from; it also takes the beacon's results and holds the
 * secure channel session the beacon is sent over.
 */
public interface BeaconAppConfig extends BeaconCallbacks, SecureChannelSessionConfig {

    String getAppId();

    String getAppKey();

    String getHostName();

    boolean isLocationEnabled();
}
