package com.solrator.identityGuard.mobilesc.sdk;

/**
 * Follows the encoding of a credential onto the card during activation or update.
 */
public interface EncodingListener {

    void encodingStarted();

    void apduProcessed();

    void encodingCompleted();

    void encodingFailed();
}
