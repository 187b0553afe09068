/*
 * Exception for a security challenge that is not accepted. The no-argument constructor supplies a
 * default message; the other takes the caller's text.
 */
package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The security challenge is invalid.
 */
public class SecurityChallengeInvalidException extends IdentityGuardSCException {

    public SecurityChallengeInvalidException() {
        super("The security challenge is invalid.");
    }

    public SecurityChallengeInvalidException(String message) {
        super(message);
    }
}
