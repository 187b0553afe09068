package com.solrator.identityGuard.mobilesc.sdk;

/**
 * Values taken from an activation launch URL; the setters are package-private, so only the SDK
 * package fills them in.
 */
public class ActivationLaunchUrlParams extends LaunchUrlParams {

    private String registrationUrl;
    private String smartCredentialId;
    private String name;
    private String registrationPassword;

    /**
     * Sets the registration URL.
     * @param registrationUrl - The registration URL to be set.
     */
    void setRegistrationUrl(String registrationUrl){this.registrationUrl = registrationUrl;}

    /**
     * Sets the smart credential id.
     * @param smartCredentialId - The smart credential id to be set.
     */
    void setSmartCredentialId(String smartCredentialId){this.smartCredentialId = smartCredentialId;}

    /**
     * Sets the smart credential name.
     * @param name - The smart credential name to be set.
     */
    void setName(String name){this.name = name;}

    /**
     * Sets the registration password.
     * @param registrationPassword - The registration password to be set.
     */
    void setRegistrationPassword(String registrationPassword){this.registrationPassword = registrationPassword;}

    /**
     * Retrieves the smart credential name embedded in the registration URI.
     * @return the smart credential name embedded in the registration URI.
     */
    public String getName() {
        // May be null if the launch URL carried no name, because the field is never given a
        // default.
        return name;
    }

    /**
     * Retrieves the smart credential password embedded in the registration URI.
     * @return the smart credential password embedded in the registration URI.
     */
    public String getRegistrationPassword() {
        // Holds a credential secret as a plain String, so the value stays in memory until this
        // object is collected.
        return registrationPassword;
    }

    /**
     * Retrieves the registration URL embedded in the registration URI.
     * @return the registration URL embedded in the registration URI.
     */
    public String getRegistrationUrl() {
        return registrationUrl;
    }

    /**
     * Retrieves the smart credential id embedded in the registration URI.
     * @return the smart credential id embedded in the registration URI.
     */
    public String getSmartCredentialId() {
        return smartCredentialId;
    }
}
