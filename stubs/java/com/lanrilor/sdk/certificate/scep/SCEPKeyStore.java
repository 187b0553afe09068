// Stand-in for the SCEP client library (libscep and its Java layer, not available): the PKCS12
// key store an enrollment produced, with its password.
package com.lanrilor.sdk.certificate.scep;

import java.security.KeyStore;

public class SCEPKeyStore {
    private final KeyStore keyStore;
    private final char[] password;

    public SCEPKeyStore(KeyStore keyStore, char[] password) {
        this.keyStore = keyStore;
        this.password = password;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public char[] getPassword() {
        return password;
    }
}
