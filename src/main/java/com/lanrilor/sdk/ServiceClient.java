package com.lanrilor.sdk;

/**
 * The Service client API class is responsible for managing the device integration with the aidl component of the SDK.
 */

public class ServiceClient {

    /**
     * Internal SDK service client instance
     */
    private static ServiceClient instance;

    private ServiceClient(){
    }

    public synchronized static ServiceClient getInstance(){
        if(instance==null){
            instance = new ServiceClient();
        }
        return instance;
    }

    /**
     * Helper API, returns the Device Identifier provided by the MDM.
     *
     * @return only String value should be expected, or null if the service is not available.
     * @throws LanriLorSDKException , thrown when the service call fails, returns an empty response or the device is not enrolled.
     */
    public String getDeviceIdentifier() throws LanriLorSDKException{
        // A missing service yields null instead of an exception; callers must treat null as
        // service unavailable.
        LanriLorSDKService lanriLorSDKService = SDKManager.getLanriLorSDKServiceInstance();
        String result = null;

        if(lanriLorSDKService == null){
            return result;
        }

        try{
            result = lanriLorSDKService.getDeviceIdentifier(null);
        }catch (Exception e){
            // Any failure of the remote call, including runtime errors, is turned into an SDK
            // exception with this status.
            SDKManager.throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        // Runs only if the call above did not throw; a null reply is reported as an empty
        // response.
        if (result == null) {
            SDKManager.throwAptLanriLorSDKException(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
        }else if (result!=null&&result.equalsIgnoreCase(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getMessage())) {
            SDKManager.throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED);
        }

        return result;
    }

    /**
     * Helper API, returns the Device Serial Number.
     *
     * @return only String value should be expected, or null if the service is not available.
     * @throws LanriLorSDKException , thrown when the service call fails, returns an empty response or the device is not enrolled.
     */
    public String getDeviceSerial() throws LanriLorSDKException{
        LanriLorSDKService lanriLorSDKService = SDKManager.getLanriLorSDKServiceInstance();
        String result = null;

        if(lanriLorSDKService == null){
            return result;
        }

        try{
            result = lanriLorSDKService.getDeviceSerial(null);
        }catch (Exception e){
            SDKManager.throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        // Same checks as getDeviceIdentifier: null means empty response, the not-enrolled message
        // means not enrolled.
        if (result == null) {
            SDKManager.throwAptLanriLorSDKException(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
        }else if (result!=null&&result.equalsIgnoreCase(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getMessage())) {
            SDKManager.throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED);
        }

        return result;
    }

    /**
     * Helper API, returns the Device Status.
     *
     * @return only String value should be expected, or null if the service is not available.
     * @throws LanriLorSDKException , thrown when the service call fails, returns an empty response or the device is not enrolled.
     */
    public String getDeviceStatus() throws LanriLorSDKException {
        LanriLorSDKService lanriLorSDKService = SDKManager.getLanriLorSDKServiceInstance();
        String result = null;

        if (lanriLorSDKService == null) {
            return result;
        }

        try {
            result = lanriLorSDKService.getDeviceStatus(null);
        } catch (Exception e) {
            SDKManager.throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        // Same checks as getDeviceIdentifier: null means empty response, the not-enrolled message
        // means not enrolled.
        if (result == null) {
            SDKManager.throwAptLanriLorSDKException(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
        }else if (result!=null&&result.equalsIgnoreCase(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getMessage())) {
            SDKManager.throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED);
        }

        return result;
    }

    /**
     * Helper API, returns device information based on the query string.
     *
     * @return only String value should be expected, or null if the service is not available.
     * @throws LanriLorSDKException , thrown when the service call fails, returns an empty response or the device is not enrolled.
     */
    public String queryService(String encryptedQueryString, boolean disableEncryption) throws LanriLorSDKException {
        LanriLorSDKService lanriLorSDKService = SDKManager.getLanriLorSDKServiceInstance();
        String result = null;

        if (lanriLorSDKService == null) {
            return result;
        }

        try {
            // The query string is passed on as given, along with the flag for the service.
            result = lanriLorSDKService.queryService(null, encryptedQueryString, disableEncryption);
        } catch (Exception e) {
            SDKManager.throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (result == null) {
            SDKManager.throwAptLanriLorSDKException(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
        } else if (result != null && result.equalsIgnoreCase(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getMessage())) {
            SDKManager.throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED);
        }

        return result;
    }

    /**
     * Verify Credential.
     *
     * @param credential Credential for which the verification is required.
     *
     * @param provider Provider using which the credential was generated.
     *
     * @return Result of credential verification. {@code true}, if credential is verified else {@code false}
     *
     * @throws LanriLorSDKException , thrown when the service call fails.
     *
     */
    public boolean verifyCredential(String credential, String provider) throws LanriLorSDKException {
        LanriLorSDKService lanriLorSDKService = SDKManager.getLanriLorSDKServiceInstance();
        boolean result = false;

        // A missing service returns false, so callers cannot tell it apart from a credential that
        // failed verification.
        if (lanriLorSDKService == null) {
            return result;
        }

        try {
            result = lanriLorSDKService.verifyCredential(credential, provider);
        } catch (Exception e) {
            SDKManager.throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        // Unlike the string helpers there is no empty or enrollment check; the service's boolean
        // is returned as is.
        return result;
    }

    /**
     * The single sign-on password the agent keeps for the enrolled user, or null without the service.
     */
    public String getPassword() throws LanriLorSDKException {
        return getEnrollmentValue("password");
    }

    /**
     * The single sign-on token the agent issued for this app, or null without the service.
     */
    public String getAuthToken() throws LanriLorSDKException {
        return getEnrollmentValue("authToken");
    }

    /**
     * Expiry time of the single sign-on token, in milliseconds as decimal text.
     */
    public String getExpiryTime() throws LanriLorSDKException {
        return getEnrollmentValue("expiryTime");
    }

    private String getEnrollmentValue(String key) throws LanriLorSDKException {
        LanriLorSDKService lanriLorSDKService = SDKManager.getLanriLorSDKServiceInstance();
        if (lanriLorSDKService == null) {
            return null;
        }
        try {
            return lanriLorSDKService.getEnrollmentValue(null, key);
        } catch (Exception e) {
            SDKManager.throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
            return null;
        }
    }
}
