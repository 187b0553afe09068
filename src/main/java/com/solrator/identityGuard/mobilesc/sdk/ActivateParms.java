package com.solrator.identityGuard.mobilesc.sdk;

/**
 * What an activation sends the identity server.
 */
public class ActivateParms {

    private String appId;
    private String deviceId;
    private String hardwareId;
    private String registrationPassword;
    private String smartCredentialId;
    private boolean notificationsEnabled;
    private EncodingListener encodingListener;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public String getRegistrationPassword() {
        return registrationPassword;
    }

    public void setRegistrationPassword(String registrationPassword) {
        this.registrationPassword = registrationPassword;
    }

    public String getSmartCredentialId() {
        return smartCredentialId;
    }

    public void setSmartCredentialId(String smartCredentialId) {
        this.smartCredentialId = smartCredentialId;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public EncodingListener getEncodingListener() {
        return encodingListener;
    }
}
