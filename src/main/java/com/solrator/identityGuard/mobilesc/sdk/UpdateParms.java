package com.solrator.identityGuard.mobilesc.sdk;

/**
 * What an update of an activated credential sends the identity server.
 */
public class UpdateParms {

    private String appId;
    private String deviceId;
    private String hardwareId;
    private String registrationPassword;
    private String smartCredentialId;
    private boolean notificationsEnabled;
    private boolean encode;
    private boolean skipPinUpdate;
    private EncodingListener encodingListener;

    public String getAppId() {
        return appId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public String getRegistrationPassword() {
        return registrationPassword;
    }

    public String getSmartCredentialId() {
        return smartCredentialId;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public boolean isEncode() {
        return encode;
    }

    public boolean skipPinUpdate() {
        return skipPinUpdate;
    }

    public EncodingListener getEncodingListener() {
        return encodingListener;
    }
}
