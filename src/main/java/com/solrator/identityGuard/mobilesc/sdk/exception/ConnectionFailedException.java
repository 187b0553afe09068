/*
 * Exception for a failed server connection. The no-argument form supplies a default message; the
 * other takes the caller's text.
 */
package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The connection to the server failed.
 */
public class ConnectionFailedException extends IdentityGuardSCException {

    public ConnectionFailedException() {
        super("The connection to the server failed.");
    }

    public ConnectionFailedException(String message) {
        super(message);
    }
}
