/*
 * Exception for a certificate that fails. Built with a fixed default message or with the caller's
 * own text.
 */
package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The certificate is invalid.
 */
public class CertificateInvalidException extends IdentityGuardSCException {

    public CertificateInvalidException() {
        super("The certificate is invalid.");
    }

    public CertificateInvalidException(String message) {
        super(message);
    }
}
