package com.pspdfkit.exceptions;

/**
 * Thrown when the licence does not hold the feature an operation needs.
 */
public class InvalidPSPDFKitLicenseException extends PSPDFKitException {

    public InvalidPSPDFKitLicenseException(String message) {
        super(message);
    }
}
