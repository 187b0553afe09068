package com.mideria.myIDSecurityLibrary;

/**
 * The signature algorithm of a headless sign operation; it follows the key type of the signing
 * credential.
 */
public enum SigningAlgorithm {
    RSA_PKCS1_SHA1,
    RSA_PKCS1_SHA256,
    RSA_PKCS1_SHA384,
    RSA_PKCS1_SHA512,
    ECDSA_SHA256,
    ECDSA_SHA384,
    ECDSA_SHA512
}
