package com.pspdfkit.exceptions;

/**
 * Base of the kit's runtime exceptions.
 */
public class PSPDFKitException extends RuntimeException {

    public PSPDFKitException(String message) {
        super(message);
    }

    public PSPDFKitException(String message, Throwable cause) {
        super(message, cause);
    }
}
