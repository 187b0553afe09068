/*
 * Exception for a security challenge that has expired. The no-argument constructor supplies a
 * default message; the other takes the caller's text.
 */
package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The security challenge has expired.
 */
public class SecurityChallengeExpiredException extends IdentityGuardSCException {

    public SecurityChallengeExpiredException() {
        super("The security challenge has expired.");
    }

    public SecurityChallengeExpiredException(String message) {
        super(message);
    }
}
