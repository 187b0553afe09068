/*
 * Unchecked exception type whose four constructors hand an optional message and cause straight to
 * RuntimeException, so throwing it needs no throws clause.
 */
package com.bradaria.pivd.pdfSigning.exceptions;

public class PdfSigningException extends RuntimeException {

    public PdfSigningException() {
        super();
    }

    public PdfSigningException(final String message) {
        super(message);
    }

    public PdfSigningException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public PdfSigningException(final Throwable cause) {
        super(cause);
    }
}
