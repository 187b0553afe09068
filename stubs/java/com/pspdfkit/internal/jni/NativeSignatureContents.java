package com.pspdfkit.internal.jni;

/*
 * Stand-in for the PDF kit's native core (not available as a library): only the members the
 * kit's Java layer calls.
 */
public abstract class NativeSignatureContents {

    /** Returns the signature contents (e.g. a PKCS#7 blob) for the digest of the signed ranges. */
    public abstract byte[] signData(byte[] digest);
}
