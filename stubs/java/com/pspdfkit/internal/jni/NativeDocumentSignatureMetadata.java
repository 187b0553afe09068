package com.pspdfkit.internal.jni;

/*
 * Stand-in for the PDF kit's native core (not available as a library): only the members the
 * kit's Java layer calls.
 */
public final class NativeDocumentSignatureMetadata {
    private final String signerName;
    private final String signatureReason;
    private final String signatureLocation;

    public NativeDocumentSignatureMetadata(String signerName, String signatureReason, String signatureLocation) {
        this.signerName = signerName;
        this.signatureReason = signatureReason;
        this.signatureLocation = signatureLocation;
    }

    public String getSignerName() {
        return signerName;
    }

    public String getSignatureReason() {
        return signatureReason;
    }

    public String getSignatureLocation() {
        return signatureLocation;
    }
}
