package com.pspdfkit.internal.jni;

/*
 * Stand-in for the PDF kit's native core (not available as a library): only the members the
 * kit's Java layer calls.
 */
import java.util.ArrayList;
import java.util.List;

public final class NativePlatformPKCS7 {
    private final byte[] data;

    private NativePlatformPKCS7(byte[] data) {
        this.data = data;
    }

    /** Builds a detached PKCS#7 signature for a digest of the signed byte ranges. */
    public static NativePlatformPKCS7 create(NativeFilterSubtype filterSubtype, byte[] digest, NativePrivateKey privateKey,
                                             ArrayList<NativeX509Certificate> certificates, NativeHashAlgorithm hashAlgorithm,
                                             NativeEncryptionAlgorithm encryptionAlgorithm) {
        List<byte[]> encoded = new ArrayList<>();
        for (NativeX509Certificate certificate : certificates) {
            encoded.add(certificate.getEncoded());
        }
        try {
            return new NativePlatformPKCS7(CmsSignatures.detached(null, digest, encoded, hashAlgorithm, encryptionAlgorithm,
                    data -> NativeDocumentSigner.signData(data, privateKey, hashAlgorithm)));
        } catch (Exception e) {
            throw new IllegalStateException("Could not create the PKCS#7 signature.", e);
        }
    }

    public byte[] data() {
        return data.clone();
    }
}
