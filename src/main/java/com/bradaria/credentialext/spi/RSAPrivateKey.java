package com.bradaria.credentialext.spi;

import java.security.PrivateKey;

/**
 * Wrapper interface that allows a java.security.PrivateKey to be used with Cipher methods that use
 * javax.crypto.CipherSpi. The only method of relevance to callers of this interface
 * is {@link #getKeyData}, which returns the data of the key that is going to be used for the
 * operation
 */
public interface RSAPrivateKey extends PrivateKey {
    /**
     * @return the key data handed to the security provider
     */
    String getKeyData();
}
