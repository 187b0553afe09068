package com.lanrilor.exception;

/**
 * Thrown when a request cannot be made because the device has no network connectivity
 * (SettingsProvider throws it, AppSettingsFetchTask reports it as a no-network failure).
 * Unchecked, since SettingsProvider.getSettings declares no exceptions.
 */
public class NetworkException extends RuntimeException {

    public NetworkException(String message) {
        super(message);
    }
}
