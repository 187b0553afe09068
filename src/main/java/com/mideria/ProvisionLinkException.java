package com.mideria;

/**
 * Thrown for a provisioning link that is not a well-formed MyID link.
 */
public class ProvisionLinkException extends Exception {
    public ProvisionLinkException(String message) {
        super(message);
    }
}
