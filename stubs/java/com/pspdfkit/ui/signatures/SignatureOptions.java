package com.pspdfkit.ui.signatures;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.configuration.forms.SignaturePickerOrientation;
import com.pspdfkit.configuration.signatures.SignatureCertificateSelectionMode;
import com.pspdfkit.configuration.signatures.SignatureSavingStrategy;

/*
 * Stand-in for the options of the PDF kit's signature picker UI (part of its renderer UI, not rebuilt):
 * only the accessors the generated value class implements.
 */
public abstract class SignatureOptions {

    SignatureOptions() {
    }

    @NonNull
    public abstract SignaturePickerOrientation signaturePickerOrientation();

    @NonNull
    public abstract SignatureCertificateSelectionMode signatureCertificateSelectionMode();

    @NonNull
    public abstract SignatureSavingStrategy signatureSavingStrategy();

    @Nullable
    public abstract String defaultSigner();
}
