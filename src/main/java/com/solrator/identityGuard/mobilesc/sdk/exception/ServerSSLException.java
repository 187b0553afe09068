package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The secure connection to the server failed.
 */
public class ServerSSLException extends IdentityGuardSCException {

    public ServerSSLException() {
        super("The secure connection to the server failed.");
    }

    public ServerSSLException(String message) {
        super(message);
    }
}
