/*
 * Builds a detached PKCS7 signature once, at construction, and hands its encoded bytes out as
 * signature contents. One constructor takes a ready digest. The other derives the digest itself by
 * hashing the form field's signature byte range in the field's underlying document, which must
 * have exactly one document source. Both then delegate to PlatformPkcs7.create, so the private
 * key's certificate must be X.509 or a CertificateEncodingException is thrown.
 */
package com.pspdfkit.signatures.pkcs7;

import androidx.annotation.NonNull;

import com.pspdfkit.forms.SignatureFormField;
import com.pspdfkit.internal.NativeFormDocument;
import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.signatures.HashAlgorithm;
import com.pspdfkit.signatures.SigningFailedException;

import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.util.List;

/**
 * A {@link SignatureContents} implementation that contains a PKCS7 signature.
 */
public class Pkcs7SignatureContents implements SignatureContents {

    /**
     * Built in the constructor and reused by every call to createContents, so asking for contents
     * never signs again.
     */
    @NonNull
    private final PlatformPkcs7 pkcs7;

    public Pkcs7SignatureContents(@NonNull final byte[] digest,
                                  @NonNull final KeyStore.PrivateKeyEntry signingKey,
                                  @NonNull final HashAlgorithm hashAlgorithm) throws CertificateEncodingException {
        pkcs7 = PlatformPkcs7.create(digest, signingKey, hashAlgorithm);
    }

    @NonNull
    @Override
    public byte[] createContents(@NonNull final byte[] hash) {
        // Returns the encoded PKCS7 built when this object was constructed.
        return pkcs7.getPkcs7();
    }

    public Pkcs7SignatureContents(@NonNull final SignatureFormField signatureFormField,
                                  @NonNull final KeyStore.PrivateKeyEntry signingKey,
                                  @NonNull final HashAlgorithm hashAlgorithm) throws CertificateEncodingException {
        Preconditions.requireArgumentNotNull(signatureFormField, "signatureFormField");
        Preconditions.requireArgumentNotNull(signingKey, "signingKey");
        Preconditions.requireArgumentNotNull(hashAlgorithm, "hashAlgorithm");

        // Only documents with a single document source are supported.
        final NativeFormDocument nativeDocument =
                signatureFormField.getFormElement().getAnnotation().getInternal().getInternalDocument();
        Preconditions.checkNotNull(nativeDocument, "Document for form field with FQN " + signatureFormField.getFullyQualifiedName() + " was null.");
        // Fails with IllegalStateException for documents combining several sources, because the
        // byte range is hashed only within source index 0.
        Preconditions.checkState(nativeDocument.getDocumentSources().size() == 1, "This constructor can't be used with compound documents!");

        // The byte range comes from the field's digital signature info; a null range aborts with
        // SigningFailedException before any hashing.
        final List<Long> byteRange = signatureFormField.getDigitalSignatureInfo().getSignatureByteRange();
        if (byteRange == null) {
            throw new SigningFailedException("Can't retrieve signature byte range.");
        }

        // Index 0 selects the single document source checked above, and the caller's hash
        // algorithm is used both here and for the PKCS7 below.
        final byte[] digest = nativeDocument.getHashForDocumentRange(0, byteRange, hashAlgorithm);

        pkcs7 = PlatformPkcs7.create(digest, signingKey, hashAlgorithm);
    }
}
