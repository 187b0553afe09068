/*
 * Exception for an expired registration password. It carries a fixed default message unless the
 * caller gives its own.
 */
package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The registration password has expired.
 */
public class RegPasswordExpiredException extends IdentityGuardSCException {

    public RegPasswordExpiredException() {
        super("The registration password has expired.");
    }

    public RegPasswordExpiredException(String message) {
        super(message);
    }
}
