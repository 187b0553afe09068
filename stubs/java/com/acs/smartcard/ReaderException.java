package com.acs.smartcard;

/**
 * Stand-in for the ACS reader library's failure of a reader operation.
 */
public class ReaderException extends Exception {
    public ReaderException(String message) {
        super(message);
    }
}
