/*
 * Holds nine string values on top of what LaunchUrlParams carries, each filled in by its own
 * package-private setter that stores the argument as given, with no checking.
 */
package com.solrator.identityGuard.mobilesc.sdk;

public class AnonChallengeLaunchUrlParams extends LaunchUrlParams {
    
    /**
     * Every field stays null until its setter is called.
     */
    private String name;
    private String registrationUrl;
    private String registrationPassword;
    private String serialNumber;
    private String smartCredentialId;
    private String activationCode;
    private String deviceId;
    private String deviceName;
    private String userId;
    
    
    void setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }
   
    void setSmartCredentialId(String smartCredentialId){
        this.smartCredentialId=smartCredentialId;
    }
    
    /**
     * The argument named identity is stored in the name field.
     */
    void setName(String identity){
        this.name=identity;
    }    

    void setRegistrationPassword(String registrationPassword){
        this.registrationPassword=registrationPassword;
    }
    
    void setSerialNumber(String serialNumber){
        this.serialNumber=serialNumber;
    }

    void setActivationCode(String activationCode){
        this.activationCode=activationCode;
    } 
    
    void setDeviceName(String deviceName){
        this.deviceName=deviceName;
    } 
    
    void setDeviceId(String deviceId){
        this.deviceId=deviceId;
    } 
    
    /**
     * Calling any setter again simply overwrites the earlier value.
     */
    void setUserId(String userId){
        this.userId=userId;
    } 
    
}
