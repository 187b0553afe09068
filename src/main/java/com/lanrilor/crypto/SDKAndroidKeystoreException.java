package com.lanrilor.crypto;

/**
 * The platform key store could not be opened or used.
 */
public class SDKAndroidKeystoreException extends Exception {

    public SDKAndroidKeystoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
