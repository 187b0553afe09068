/*
 * Exception for an operation that is refused as unauthorized. It carries a default or a
 * caller-supplied message.
 */
package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The operation is not authorized.
 */
public class UnauthorizedException extends IdentityGuardSCException {

    public UnauthorizedException() {
        super("The operation is not authorized.");
    }

    public UnauthorizedException(String message) {
        super(message);
    }
}
