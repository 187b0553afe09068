package com.lanrilor.sdk;

/**
 * Checked exception of the SDK; it carries the SDKStatusCode that tells callers what failed.
 */
public class LanriLorSDKException extends Exception {

    private final SDKStatusCode statusCode;

    public LanriLorSDKException(SDKStatusCode statusCode) {
        super(statusCode.getMessage());
        this.statusCode = statusCode;
    }

    public SDKStatusCode getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return getClass().getName() + ": " + statusCode + " (" + statusCode.getCode() + ") " + statusCode.getMessage();
    }
}
