package com.pspdfkit.document;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.NativeFormDocument;
import com.pspdfkit.internal.jni.NativeDocument;

/*
 * Stand-in for the PDF kit's document (its native core and renderer are not available): the
 * kit's own code takes it for its native-backed document (forms, annotations, schedulers).
 */
public class PdfDocument extends NativeFormDocument {

    PdfDocument(@NonNull NativeDocument nativeDocument) {
        super(nativeDocument);
    }
}
