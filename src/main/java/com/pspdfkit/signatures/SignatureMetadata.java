package com.pspdfkit.signatures;

import androidx.annotation.Nullable;

/**
 * Signer name, reason and location written into a digital signature.
 */
public class SignatureMetadata {

    @Nullable private final String signerName;
    @Nullable private final String signatureReason;
    @Nullable private final String signatureLocation;

    public SignatureMetadata(@Nullable String signerName, @Nullable String signatureReason, @Nullable String signatureLocation) {
        this.signerName = signerName;
        this.signatureReason = signatureReason;
        this.signatureLocation = signatureLocation;
    }

    @Nullable
    public String getSignerName() {
        return signerName;
    }

    @Nullable
    public String getSignatureReason() {
        return signatureReason;
    }

    @Nullable
    public String getSignatureLocation() {
        return signatureLocation;
    }
}
