package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * Thrown when a PIN is refused by the card; carries the remaining tries.
 */
public class PinInvalidException extends IdentityGuardSCException {

    public PinInvalidException(int retries) {
        super("The PIN is invalid. Remaining tries: " + retries);
    }
}
