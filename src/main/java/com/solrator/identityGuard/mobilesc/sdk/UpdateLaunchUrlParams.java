/*
 * Holds the fields that carry credential update details on top of LaunchUrlParams. The setters are
 * package-private and the getters public, so only code in this package can fill the values while
 * outside callers can only read them. Any field that was never set returns null.
 */
package com.solrator.identityGuard.mobilesc.sdk;

public class UpdateLaunchUrlParams extends LaunchUrlParams{
    
    private String name;
    private String registrationUrl;
    private String registrationPassword;
    private String serialNumber;
    private String smartCredentialId;
    
    
    void setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }
   
    void setSmartCredentialId(String smartCredentialId){
        this.smartCredentialId=smartCredentialId;
    }
    
    void setName(String name){
        this.name=name;
    }
    
    void setRegistrationPassword(String registrationPassword){
        this.registrationPassword=registrationPassword;
    }
    
    void setSerialNumber(String serialNumber){
        this.serialNumber=serialNumber;
    }
    
    public String getName() {
        return name;
    }

    public String getRegistrationPassword() {
        return registrationPassword;
    }
    
    public String getRegistrationUrl() {
        return registrationUrl;
    }
   

    public String getSerialNumber() {
        return serialNumber;
    }
  
    public String getSmartCredentialId() {
        return smartCredentialId;
    }
    
}
