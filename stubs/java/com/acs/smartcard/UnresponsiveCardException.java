package com.acs.smartcard;

/**
 * Stand-in for the ACS reader library's failure when the card does not answer.
 */
public class UnresponsiveCardException extends ReaderException {
    public UnresponsiveCardException(String message) {
        super(message);
    }
}
