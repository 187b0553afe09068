package com.solrator.identityGuard.mobilesc.sdk;

/**
 * How a reader reaches the smart credential.
 */
public enum ConnectionType {
    BLUETOOTH,
    NFC
}
