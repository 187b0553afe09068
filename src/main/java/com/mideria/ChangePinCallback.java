package com.mideria;

/**
 * Receives the outcome of a workflow the host application started through the library.
 */
public interface ChangePinCallback {

    enum ResponseStatus {
        Success, PinLocked, UserAborted, Error
    }

    void onResponse(ResponseStatus status);
}
