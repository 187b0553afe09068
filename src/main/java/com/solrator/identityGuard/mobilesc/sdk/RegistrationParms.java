package com.solrator.identityGuard.mobilesc.sdk;

/**
 * What a registration of an existing credential sends the identity server.
 */
public class RegistrationParms {

    private String appId;
    private String deviceId;
    private String hardwareId;
    private boolean notificationsEnabled;

    public String getAppId() {
        return appId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }
}
