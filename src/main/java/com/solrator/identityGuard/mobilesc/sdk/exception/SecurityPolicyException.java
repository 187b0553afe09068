package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The security policy does not allow this operation.
 */
public class SecurityPolicyException extends IdentityGuardSCException {

    public SecurityPolicyException() {
        super("The security policy does not allow this operation.");
    }

    public SecurityPolicyException(String message) {
        super(message);
    }
}
