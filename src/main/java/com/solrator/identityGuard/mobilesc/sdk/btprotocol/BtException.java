package com.solrator.identityGuard.mobilesc.sdk.btprotocol;

/**
 * Error in the Bluetooth reader protocol or its session cryptography.
 */
public class BtException extends Exception {

    public BtException(String message) {
        super(message);
    }
}
