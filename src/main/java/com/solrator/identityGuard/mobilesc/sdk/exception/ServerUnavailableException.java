/*
 * Exception for an unreachable server. It carries a fixed default message or one the caller
 * supplies.
 */
package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The server is unavailable.
 */
public class ServerUnavailableException extends IdentityGuardSCException {

    public ServerUnavailableException() {
        super("The server is unavailable.");
    }

    public ServerUnavailableException(String message) {
        super(message);
    }
}
