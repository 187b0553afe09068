/*
 * Exception for a server reply the SDK cannot use. The no-argument constructor fills in a fixed
 * default message; the other passes the caller's text.
 */
package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The server returned an unexpected response.
 */
public class BadServerResponseException extends IdentityGuardSCException {

    public BadServerResponseException() {
        super("The server returned an unexpected response.");
    }

    public BadServerResponseException(String message) {
        super(message);
    }
}
