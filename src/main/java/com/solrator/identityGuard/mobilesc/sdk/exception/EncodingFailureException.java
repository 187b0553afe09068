/*
 * Exception for a smart credential that cannot be encoded. It carries a fixed default message or a
 * caller-supplied one.
 */
package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * Encoding the smart credential failed.
 */
public class EncodingFailureException extends IdentityGuardSCException {

    public EncodingFailureException() {
        super("Encoding the smart credential failed.");
    }

    public EncodingFailureException(String message) {
        super(message);
    }
}
