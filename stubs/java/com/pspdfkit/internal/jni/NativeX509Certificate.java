package com.pspdfkit.internal.jni;

/*
 * Stand-in for the PDF kit's native core (not available as a library): only the members the
 * kit's Java layer calls.
 */
public final class NativeX509Certificate {
    private final byte[] encoded;

    private NativeX509Certificate(byte[] encoded) {
        this.encoded = encoded.clone();
    }

    /** Wraps a DER encoded X.509 certificate. */
    public static NativeX509Certificate createFromData(byte[] encoded) {
        return new NativeX509Certificate(encoded);
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }
}
