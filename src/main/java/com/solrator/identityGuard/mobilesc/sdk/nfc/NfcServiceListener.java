package com.solrator.identityGuard.mobilesc.sdk.nfc;

/**
 * Receives the NFC service's events, with the APDU (Base64) for the debug ones.
 */
public interface NfcServiceListener {

    void receiveUpdate(NfcStatus status, String data);
}
