package com.pspdfkit.signatures;

/**
 * Public key algorithms of the signing keys.
 */
public enum EncryptionAlgorithm {
    RSA,
    DSA,
    ECDSA
}
