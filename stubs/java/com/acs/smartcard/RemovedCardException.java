package com.acs.smartcard;

/**
 * Stand-in for the ACS reader library's failure when no card is in the slot.
 */
public class RemovedCardException extends ReaderException {
    public RemovedCardException(String message) {
        super(message);
    }
}
