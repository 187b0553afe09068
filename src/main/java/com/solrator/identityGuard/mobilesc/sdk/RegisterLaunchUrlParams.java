/*
 * Adds a serial number and a registration URL to the base launch-link fields. As in the base
 * class, only code in this package can set them.
 */
package com.solrator.identityGuard.mobilesc.sdk;

public class RegisterLaunchUrlParams extends LaunchUrlParams {

    private String serialNumber;

    private String registrationUrl;

    void setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }

    void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
