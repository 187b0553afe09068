/*
 * Exception for when no network is available. The no-argument form uses a fixed message; the other
 * passes the caller's text up.
 */
package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * No network is available.
 */
public class NoNetworkAvailableException extends IdentityGuardSCException {

    public NoNetworkAvailableException() {
        super("No network is available.");
    }

    public NoNetworkAvailableException(String message) {
        super(message);
    }
}
