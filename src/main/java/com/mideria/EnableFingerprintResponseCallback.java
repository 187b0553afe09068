package com.mideria;

/**
 * Receives the outcome of a workflow the host application started through the library.
 */
public interface EnableFingerprintResponseCallback {

    enum ResponseStatus {
        FingerprintEnabled, PinLocked, ConflictsWithPolicy, UserAborted, Error
    }

    void onResponse(ResponseStatus status);
}
