package app.base.beacon.api;

/**
 * Device facts a beacon payload reports.
 */
public interface DeviceInfoProvider {

    boolean isCompromised();

    String getSerialNumber();
}
