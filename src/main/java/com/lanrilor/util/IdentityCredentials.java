/*
 * Immutable holder pairing an identity certificate string with its private key string, both set
 * once.
 */
package com.lanrilor.util;

public final class IdentityCredentials
{
    public final String certificate;
    public final String privateKey;

    public IdentityCredentials(String certificate, String privateKey)
    {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }
}
