/*
 * Exception for use of the SDK before it is initialized. It carries a default message or the
 * caller's text.
 */
package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The SDK has not been initialized.
 */
public class InitializationException extends IdentityGuardSCException {

    public InitializationException() {
        super("The SDK has not been initialized.");
    }

    public InitializationException(String message) {
        super(message);
    }
}
