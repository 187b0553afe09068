package com.pspdfkit.signatures;

/**
 * Hash algorithms a signature provider may be asked to sign with. The order matches the native
 * hash algorithm order that SignerDelegate maps by ordinal.
 */
public enum HashAlgorithm {
    MD5,
    SHA160,
    SHA224,
    SHA256,
    SHA384,
    SHA512
}
