package com.mideria;

/**
 * One identity exported from the wallet: a PKCS#12 container and the password that opens it.
 */
public final class KeychainEntry {
    public final byte[] PKCS12Data;
    public final String Password;

    public KeychainEntry(byte[] pkcs12Data, String password) {
        PKCS12Data = pkcs12Data;
        Password = password;
    }
}
