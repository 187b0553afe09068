/*
 * Signs PDF form fields with the private key and certificate of one KeyStore entry. When the PDF
 * library asks for a certificate, selectCertificate hands back the entry's X.509 certificate
 * together with an inner provider that signs with the same entry's private key. The provider turns
 * the key's algorithm name into an encryption algorithm, and pairs it with the requested hash to
 * pick a JCA algorithm name for java.security.Signature. A key type or hash/key pair with no match
 * raises an exception instead of returning a value.
 */
package com.bradaria.pivd.pdfSigning;

import androidx.annotation.NonNull;

import com.pspdfkit.signatures.EncryptionAlgorithm;
import com.pspdfkit.signatures.HashAlgorithm;
import com.pspdfkit.signatures.provider.SignatureProvider;
import com.pspdfkit.signatures.signers.FormFieldSigner;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

/**
 * Signer that signs PDF form fields with the private key and certificate of a KeyStore entry.
 */
public class KeyStoreSigner extends FormFieldSigner {
    /**
     * These names are compared case-insensitively against the key's getAlgorithm(), so "rsa"
     * matches as well as "RSA".
     */
    private static final String KEY_ALGORITHM_RSA = "RSA";
    private static final String KEY_ALGORITHM_DSA = "DSA";
    private static final String KEY_ALGORITHM_EC = "EC";

    /**
     * Both the certificate given to the PDF library and the key used in every sign call come from
     * this one entry, so they always belong together.
     */
    private final KeyStore.PrivateKeyEntry privateKeyEntry;

    /**
     * Signature provider that signs data with the private key of the entry.
     */
    private class KeyStoreSignatureProvider implements SignatureProvider {

        /**
         * Specifies Encryption algorithm by checking whether the Private entry private key algorithm is RSA, DSA, or EC
         */
        @Override
        public @NonNull EncryptionAlgorithm getEncryptionAlgorithm() {
            // Read on each call rather than cached, so the result follows whatever key the entry
            // holds.
            final String privateKeyAlgorithm = privateKeyEntry.getPrivateKey().getAlgorithm();
            if (KEY_ALGORITHM_RSA.equalsIgnoreCase(privateKeyAlgorithm)) {
                return EncryptionAlgorithm.RSA;
            } else if (KEY_ALGORITHM_DSA.equalsIgnoreCase(privateKeyAlgorithm)) {
                return EncryptionAlgorithm.DSA;
            } else if (KEY_ALGORITHM_EC.equalsIgnoreCase(privateKeyAlgorithm)) {
                return EncryptionAlgorithm.ECDSA;
            }

            // Any algorithm name outside the three constants ends here, so the caller learns
            // before signing that the key cannot be used.
            throw new IllegalArgumentException("Unsupported key material algorithm.");
        }

        /**
         * Based on the Hash Algorithm and understanding the algorithm of private key, returns the required signature algorithm name for signing.
         * @throws java.lang.IllegalStateException if the receivedHash cannot be hashed with the given key type.
         */
        private String getSignatureAlgorithm (@NonNull final HashAlgorithm hashAlgorithm) {
            final String privateKeyAlgorithm = privateKeyEntry.getPrivateKey().getAlgorithm();

            // Supported pairs: MD5 only with RSA; SHA384 and SHA512 with RSA or EC; SHA160, SHA224
            // and SHA256 with RSA, DSA or EC. A hash constant with no case, since there is no
            // default, drops out of the switch to the throw below.
            switch (hashAlgorithm) {
                case MD5:
                    if (KEY_ALGORITHM_RSA.equalsIgnoreCase(privateKeyAlgorithm)) {
                        return "MD5withRSA";
                    } else {
                        // This break leaves the switch and reaches the throw; it does not fall
                        // into the next case. For example, SHA384 with a DSA key breaks at the
                        // SHA384 case and throws.
                        break;
                    }
                case SHA160:
                    if (KEY_ALGORITHM_RSA.equalsIgnoreCase(privateKeyAlgorithm)) {
                        return "SHA1withRSA";
                    } else if (KEY_ALGORITHM_DSA.equalsIgnoreCase(privateKeyAlgorithm)) {
                        return "SHA1withDSA";
                    } else if (KEY_ALGORITHM_EC.equalsIgnoreCase(privateKeyAlgorithm)){
                        return "SHA1withECDSA";
                    } else {
                        break;
                    }
                case SHA224:
                    if (KEY_ALGORITHM_RSA.equalsIgnoreCase(privateKeyAlgorithm)) {
                        return "SHA224withRSA";
                    } else if (KEY_ALGORITHM_DSA.equalsIgnoreCase(privateKeyAlgorithm)) {
                        return "SHA224withDSA";
                    } else if (KEY_ALGORITHM_EC.equalsIgnoreCase(privateKeyAlgorithm)) {
                        return "SHA224withECDSA";
                    } else {
                        break;
                    }
                case SHA256:
                    if (KEY_ALGORITHM_RSA.equalsIgnoreCase(privateKeyAlgorithm)) {
                        return "SHA256withRSA";
                    } else if (KEY_ALGORITHM_DSA.equalsIgnoreCase(privateKeyAlgorithm)) {
                        return "SHA256withDSA";
                    } else if (KEY_ALGORITHM_EC.equalsIgnoreCase(privateKeyAlgorithm)) {
                        return "SHA256withECDSA";
                    } else {
                        break;
                    }
                case SHA384:
                    if (KEY_ALGORITHM_RSA.equalsIgnoreCase(privateKeyAlgorithm)) {
                        return "SHA384withRSA";
                    } else if (KEY_ALGORITHM_EC.equalsIgnoreCase(privateKeyAlgorithm)) {
                        return "SHA384withECDSA";
                    } else {
                        break;
                    }
                case SHA512:
                    if (KEY_ALGORITHM_RSA.equalsIgnoreCase(privateKeyAlgorithm)) {
                        return "SHA512withRSA";
                    } else if (KEY_ALGORITHM_EC.equalsIgnoreCase(privateKeyAlgorithm)) {
                        return "SHA512withECDSA";
                    } else {
                        break;
                    }
            }

            throw new IllegalStateException("No appropriate signing algorithm was found for hash algorithm: " + hashAlgorithm.name());
        }

        /**
         * Fetches the required signature algorithm and signs the data with the private key.
         * @param digestAlgorithm The signature hash algorithm
         * @param message Bytes whose signature is required.
         * @return Signature of the bytes as a byte array.
         */
        @Override
        public @NonNull byte[] sign(@NonNull byte[] message, @NonNull HashAlgorithm digestAlgorithm) {
            try {
                // For a SHA256 hash and an RSA key this asks for "SHA256withRSA". An
                // IllegalStateException from an unsupported pair is not caught below and reaches
                // the caller unwrapped.
                final Signature signature = Signature.getInstance(getSignatureAlgorithm((digestAlgorithm)));
                // Signature requires initSign before update and sign, or it throws
                // SignatureException.
                signature.initSign(privateKeyEntry.getPrivateKey());
                signature.update(message);
                // The named algorithm hashes the raw message itself, so the message passed in must
                // not already be a digest.
                return signature.sign();
            } catch (NoSuchAlgorithmException e) {
                // Each checked JCA exception is rethrown as a RuntimeException that keeps the
                // original as its cause.
                throw new RuntimeException("No appropriate signature algorithm available.", e);
            } catch (SignatureException ee) {
                throw new RuntimeException("Error while signing data.", ee);
            } catch (InvalidKeyException eee) {
                throw new RuntimeException("Error accessing private key.", eee);
            }
        }
    }

    public KeyStoreSigner(@NonNull final String formFieldName, final KeyStore.PrivateKeyEntry privateKeyEntry) {
        super(formFieldName);
        this.privateKeyEntry = privateKeyEntry;
    }

    @Override
    protected void selectCertificate(@NonNull final FormFieldSigner.CertificateSelectionCallback certificateSelectedCallback) {
        // The cast throws ClassCastException if the entry's certificate is not X.509. A fresh
        // provider per selection is harmless, because it keeps no state and reads the outer entry.
        certificateSelectedCallback.onCertificateSelected(new KeyStoreSignatureProvider(), (X509Certificate) privateKeyEntry.getCertificate());
    }
}
