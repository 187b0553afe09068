package com.mideria;

/**
 * Provisioning failed talking to the MyID server; carries the HTTP status and the server's
 * diagnostic code when known.
 */
public class NetworkFailureException extends Exception {
    public final String mHttpStatus;
    public final String mErrorCode;

    public NetworkFailureException(String message, String httpStatus, String errorCode) {
        super(message);
        mHttpStatus = httpStatus;
        mErrorCode = errorCode;
    }
}
