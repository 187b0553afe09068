package com.pspdfkit.exceptions;

/**
 * Thrown when the kit is used before it was initialized with a context.
 */
public class PSPDFKitNotInitializedException extends PSPDFKitException {

    public PSPDFKitNotInitializedException(String message) {
        super(message);
    }
}
