package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * Base class of the exceptions the smart credential SDK throws.
 */
public class IdentityGuardSCException extends Exception {

    public IdentityGuardSCException() {
        super();
    }

    public IdentityGuardSCException(String message) {
        super(message);
    }

    public IdentityGuardSCException(String message, Throwable cause) {
        super(message, cause);
    }
}
