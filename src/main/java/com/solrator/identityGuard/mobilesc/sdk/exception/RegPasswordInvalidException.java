/*
 * Exception for a refused registration password. It carries a fixed default message unless the
 * caller gives its own.
 */
package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The registration password is invalid.
 */
public class RegPasswordInvalidException extends IdentityGuardSCException {

    public RegPasswordInvalidException() {
        super("The registration password is invalid.");
    }

    public RegPasswordInvalidException(String message) {
        super(message);
    }
}
