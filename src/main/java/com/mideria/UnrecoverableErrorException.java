package com.mideria;

/**
 * Provisioning failed in a way a retry cannot fix; carries the diagnostic code when known.
 */
public class UnrecoverableErrorException extends Exception {
    public final String mErrorCode;

    public UnrecoverableErrorException(String message, String errorCode) {
        super(message);
        mErrorCode = errorCode;
    }
}
