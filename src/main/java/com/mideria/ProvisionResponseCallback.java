package com.mideria;

/**
 * Receives the outcome of a workflow the host application started through the library.
 */
public interface ProvisionResponseCallback {

    enum ResponseStatus {
        Success, UserAborted, Error
    }

    void onResponse(ResponseStatus status);
}
