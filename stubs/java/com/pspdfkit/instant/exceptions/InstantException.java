package com.pspdfkit.instant.exceptions;

/*
 * Stand-in for the error of the PDF kit's Instant sync (its sync server and native client are not
 * available): only the type its listeners take.
 */
public class InstantException extends RuntimeException {

    public InstantException(String message) {
        super(message);
    }
}
