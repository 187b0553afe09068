package com.pspdfkit.signatures;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.NativeFormDocument;
import com.pspdfkit.internal.jni.NativeFormField;

import java.util.Collections;
import java.util.List;

/**
 * The digital signature a signature field holds, read from the document when created.
 */
public class DigitalSignatureInfo {

    @NonNull private final NativeFormDocument formDocument;
    private final int formFieldIndex;
    @NonNull private final NativeFormField nativeFormField;
    private final boolean signed;
    @Nullable private final List<Long> signatureByteRange;

    public DigitalSignatureInfo(@NonNull NativeFormDocument formDocument, int formFieldIndex, @NonNull NativeFormField nativeFormField) {
        this.formDocument = formDocument;
        this.formFieldIndex = formFieldIndex;
        this.nativeFormField = nativeFormField;
        this.signed = nativeFormField.isSigned();
        List<Long> range = nativeFormField.getSignatureByteRange();
        this.signatureByteRange = range == null ? null : Collections.unmodifiableList(range);
    }

    /** Reads the field's signature again, e.g. after it was removed. */
    public DigitalSignatureInfo(@NonNull DigitalSignatureInfo previous) {
        this(previous.formDocument, previous.formFieldIndex, previous.nativeFormField);
    }

    public boolean isSigned() {
        return signed;
    }

    /** The signed byte ranges (offset, length pairs), or null when the field is not signed. */
    @Nullable
    public List<Long> getSignatureByteRange() {
        return signatureByteRange;
    }
}
