/*
 * detached() joins digestName and the encryption name into the algorithm name (SHA160 with RSA
 * gives SHA1withRSA). It buffers what Bouncy Castle writes to the ContentSigner and hands that to
 * RawSigner. Given a precomputed digest, it swaps in calculators that report that digest.
 */
package com.pspdfkit.internal.jni;

/*
 * Part of the stand-in for the PDF kit's native core: builds detached CMS (PKCS#7) signatures with
 * bcpkix, as the native core does for PDF signatures.
 */

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.CollectionStore;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

final class CmsSignatures {

    /** Signs the bytes handed to it (the DER of the CMS signed attributes). */
    interface RawSigner {
        byte[] sign(byte[] data) throws Exception;
    }

    private CmsSignatures() {
    }

    static String digestName(NativeHashAlgorithm hashAlgorithm) {
        switch (hashAlgorithm) {
            case MD5:
                return "MD5";
            case SHA160:
                return "SHA1";
            default:
                return hashAlgorithm.name();
        }
    }

    static String signatureAlgorithmName(NativeHashAlgorithm hashAlgorithm, NativeEncryptionAlgorithm encryptionAlgorithm) {
        return digestName(hashAlgorithm) + "with" + encryptionAlgorithm.name();
    }

    static NativeEncryptionAlgorithm encryptionAlgorithmOf(String keyAlgorithm) {
        if ("EC".equalsIgnoreCase(keyAlgorithm) || "ECDSA".equalsIgnoreCase(keyAlgorithm)) {
            return NativeEncryptionAlgorithm.ECDSA;
        }
        if ("DSA".equalsIgnoreCase(keyAlgorithm)) {
            return NativeEncryptionAlgorithm.DSA;
        }
        // Any other key algorithm name, null included, falls back to RSA.
        return NativeEncryptionAlgorithm.RSA;
    }

    /**
     * Builds a detached CMS signature over content, or, when content is null, over a digest computed
     * beforehand. The first certificate is the signer's.
     */
    static byte[] detached(byte[] content, byte[] precomputedDigest, List<byte[]> certificates,
                           NativeHashAlgorithm hashAlgorithm, NativeEncryptionAlgorithm encryptionAlgorithm,
                           RawSigner rawSigner) throws Exception {
        AlgorithmIdentifier signatureAlgorithm = new DefaultSignatureAlgorithmIdentifierFinder()
                .find(signatureAlgorithmName(hashAlgorithm, encryptionAlgorithm));
        ContentSigner contentSigner = new ContentSigner() {
            private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return signatureAlgorithm;
            }

            @Override
            public OutputStream getOutputStream() {
                return buffer;
            }

            @Override
            public byte[] getSignature() {
                try {
                    return rawSigner.sign(buffer.toByteArray());
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        if (precomputedDigest != null) {
            digests = precomputed(digests, precomputedDigest);
        }
        List<X509CertificateHolder> holders = new ArrayList<>();
        for (byte[] certificate : certificates) {
            holders.add(new X509CertificateHolder(certificate));
        }
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(digests).build(contentSigner, holders.get(0)));
        generator.addCertificates(new CollectionStore<>(holders));
        CMSTypedData data = content != null ? new CMSProcessableByteArray(content) : new CMSAbsentContent();
        return generator.generate(data, false).getEncoded();
    }

    private static DigestCalculatorProvider precomputed(DigestCalculatorProvider digests, byte[] digest) {
        return algorithm -> {
            DigestCalculator calculator = digests.get(algorithm);
            return new DigestCalculator() {
                @Override
                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    return calculator.getAlgorithmIdentifier();
                }

                @Override
                public OutputStream getOutputStream() {
                    return calculator.getOutputStream();
                }

                @Override
                public byte[] getDigest() {
                    // This replaces the hash of the streamed bytes, so with absent content the
                    // signed message-digest attribute still carries the caller's digest.
                    return digest.clone();
                }
            };
        };
    }
}
