package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The server response exceeded the maximum size.
 */
public class MaxSizeReachedException extends IdentityGuardSCException {

    public MaxSizeReachedException() {
        super("The server response exceeded the maximum size.");
    }

    public MaxSizeReachedException(String message) {
        super(message);
    }
}
