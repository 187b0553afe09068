// Stand-in for the SCEP client library (libscep and its Java layer, not available): error value.
package com.lanrilor.sdk.certificate.scep;

public class SCEPError {
    public static final SCEPError NETWORK_ERROR = new SCEPError(1, "Network error while talking to the SCEP server: ");
    public static final SCEPError KEYSTORE_ERROR = new SCEPError(2, "The PKCS12 key store returned by the SCEP enrollment could not be read");
    public static final SCEPError ENROLLMENT_ERROR = new SCEPError(3, "The SCEP server refused the enrollment: ");

    private final int errorCode;
    private final String errorDescription;

    public SCEPError(int errorCode, String errorDescription) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
