package com.pspdfkit.internal.jni;

/*
 * Stand-in for the PDF kit's native core (not available as a library): only the members the
 * kit's Java layer calls.
 */
import java.security.PrivateKey;

public final class NativePrivateKey {
    private final PrivateKey privateKey;
    private final NativeEncryptionAlgorithm encryptionAlgorithm;

    private NativePrivateKey(PrivateKey privateKey, NativeEncryptionAlgorithm encryptionAlgorithm) {
        this.privateKey = privateKey;
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    public static NativePrivateKey create(PrivateKey privateKey, NativeEncryptionAlgorithm encryptionAlgorithm) {
        return new NativePrivateKey(privateKey, encryptionAlgorithm);
    }

    public NativeEncryptionAlgorithm encryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    PrivateKey getPrivateKey() {
        return privateKey;
    }
}
