package com.pspdfkit.internal.jni;

/*
 * Stand-in for the PDF kit's native core (not available as a library): only the members the
 * kit's Java layer calls. Signatures are written with pdfbox (incremental save) and bcpkix (CMS).
 */

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

import java.io.ByteArrayOutputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class NativeDocumentSigner {
    private static final long SIGN_TIMEOUT_SECONDS = 120;

    private NativeDocumentSignerDataSource dataSource;

    private NativeDocumentSigner() {
    }

    public static NativeDocumentSigner create() {
        return new NativeDocumentSigner();
    }

    public void setDataSource(NativeDocumentSignerDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** Signs data with the key: hashes it with the algorithm and encrypts the hash. */
    public static byte[] signData(byte[] data, NativePrivateKey privateKey, NativeHashAlgorithm hashAlgorithm) {
        try {
            Signature signature = Signature.getInstance(
                    CmsSignatures.signatureAlgorithmName(hashAlgorithm, privateKey.encryptionAlgorithm()));
            signature.initSign(privateKey.getPrivateKey());
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            throw new IllegalStateException("Could not sign the data.", e);
        }
    }

    /** The contents callback gets the PDF's signed ranges and returns the CMS to embed. */
    private interface ContentsFactory {
        byte[] create(byte[] signedRanges) throws Exception;
    }

    /**
     * Puts a new signature value into the field, lets the factory make its contents and writes the
     * document, saved incrementally, to the sink. Reports exactly once through the callback.
     */
    private void writeSignature(NativeFormField formField, NativeDataSink dataSink,
                                NativeDocumentSignatureMetadata metadata, NativeDocumentSignerCallback callback,
                                boolean replacePrepared, ContentsFactory contents) {
        NativeDocumentSignerStatus status = NativeDocumentSignerStatus.ERROR_WRITING_DOCUMENT;
        String message = null;
        try (PDDocument pdf = formField.getDocument().load()) {
            PDField field = pdf.getDocumentCatalog().getAcroForm() == null ? null
                    : pdf.getDocumentCatalog().getAcroForm().getField(formField.getFullyQualifiedName());
            if (!(field instanceof PDSignatureField)) {
                status = NativeDocumentSignerStatus.ERROR_NOT_A_SIGNATURE_FIELD;
                throw new IllegalArgumentException(formField.getFullyQualifiedName() + " is not a signature field.");
            }
            PDSignatureField signatureField = (PDSignatureField) field;
            if (replacePrepared) {
                signatureField.getCOSObject().removeItem(org.apache.pdfbox.cos.COSName.V);
            }
            if (signatureField.getSignature() != null) {
                status = NativeDocumentSignerStatus.ERROR_ALREADY_SIGNED;
                throw new IllegalStateException(formField.getFullyQualifiedName() + " is already signed.");
            }
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            signature.setSignDate(Calendar.getInstance());
            if (metadata != null) {
                signature.setName(metadata.getSignerName());
                signature.setReason(metadata.getSignatureReason());
                signature.setLocation(metadata.getSignatureLocation());
            }
            signatureField.setValue(signature);
            SignatureInterface signatureInterface = content -> {
                try {
                    return contents.create(IOUtils.toByteArray(content));
                } catch (java.io.IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new java.io.IOException(e);
                }
            };
            SignatureOptions options = new SignatureOptions();
            Integer estimatedSize = dataSource != null ? dataSource.signatureEstimatedSize(formField.getFullyQualifiedName()) : null;
            if (estimatedSize != null && estimatedSize > 0) {
                options.setPreferredSignatureSize(estimatedSize);
            }
            try {
                pdf.addSignature(signature, signatureInterface, options);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                status = NativeDocumentSignerStatus.ERROR_SIGNING_DATA;
                pdf.saveIncremental(out);
                status = NativeDocumentSignerStatus.ERROR_WRITING_DOCUMENT;
                if (!dataSink.writeData(out.toByteArray()) || !dataSink.finish()) {
                    throw new java.io.IOException("The signed document could not be written.");
                }
            } finally {
                options.close();
            }
            status = NativeDocumentSignerStatus.SIGNED;
        } catch (Exception e) {
            message = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        callback.complete(status, status == NativeDocumentSignerStatus.SIGNED ? dataSink : null, message, null);
    }

    /**
     * Signs the field with the certificate; the delegate signs the CMS signed attributes, e.g. with
     * a key that never leaves its key store or token.
     */
    public void signFormElementAsync(NativeFormField formField, NativeX509Certificate certificate, NativeDataSink dataSink,
                                     NativeDocumentSignatureMetadata metadata, NativeDocumentSignerDelegate delegate,
                                     NativeDocumentSignerCallback callback) {
        writeSignature(formField, dataSink, metadata, callback, false, signedRanges -> {
            String name = formField.getFullyQualifiedName();
            NativeHashAlgorithm hashAlgorithm = dataSource != null ? dataSource.signatureHashAlgorithm(name) : null;
            NativeHashAlgorithm hash = hashAlgorithm != null ? hashAlgorithm : NativeHashAlgorithm.SHA256;
            NativeEncryptionAlgorithm encryptionAlgorithm = dataSource != null ? dataSource.signatureEncryptionAlgorithm(name) : null;
            if (encryptionAlgorithm == null) {
                X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
                encryptionAlgorithm = CmsSignatures.encryptionAlgorithmOf(x509.getPublicKey().getAlgorithm());
            }
            return CmsSignatures.detached(signedRanges, null, Collections.singletonList(certificate.getEncoded()),
                    hash, encryptionAlgorithm, data -> signThroughDelegate(delegate, data, hash));
        });
    }

    private static byte[] signThroughDelegate(NativeDocumentSignerDelegate delegate, byte[] data, NativeHashAlgorithm hash)
            throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        byte[][] result = new byte[1][];
        boolean[] success = new boolean[1];
        delegate.signData(data, hash, new NativeAsyncSignatureCallback() {
            @Override
            public void complete(boolean ok, byte[] signedData) {
                if (done.getCount() > 0) {
                    success[0] = ok;
                    result[0] = signedData;
                    done.countDown();
                }
            }
        });
        if (!done.await(SIGN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw new IllegalStateException("The signature provider did not answer.");
        }
        if (!success[0] || result[0] == null || result[0].length == 0) {
            throw new IllegalStateException("The signature provider failed to sign the data.");
        }
        return result[0];
    }

    /**
     * Embeds finished signature contents: the contents object gets the digest of the signed ranges
     * (SHA-256) and returns the CMS to embed.
     */
    public void embedSignatureContentsInFormField(NativeFormField formField, NativeSignatureContents signatureContents,
                                                  NativeDataSink dataSink, NativeDocumentSignerCallback callback) {
        writeSignature(formField, dataSink, null, callback, true, signedRanges ->
                signatureContents.signData(java.security.MessageDigest.getInstance("SHA-256").digest(signedRanges)));
    }

    /**
     * Writes the document with the field prepared for signing: a signature value whose contents
     * come from the placeholder contents object.
     */
    public void prepareFormFieldToBeSigned(NativeFormField formField, NativeSignatureContents signatureContents,
                                           NativeDataSink dataSink, NativeDocumentSignatureMetadata metadata,
                                           NativeDocumentSignerCallback callback) {
        writeSignature(formField, dataSink, metadata, callback, false, signedRanges ->
                signatureContents.signData(java.security.MessageDigest.getInstance("SHA-256").digest(signedRanges)));
    }
}
