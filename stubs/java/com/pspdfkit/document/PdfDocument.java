package com.pspdfkit.document;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.FormProvider;
import com.pspdfkit.internal.NativeFormDocument;

/*
 * Stand-in for the PDF kit's document (its native core and renderer are not available): gives
 * access to the document's forms.
 */
public class PdfDocument {

    @NonNull private final NativeFormDocument nativeFormDocument;

    PdfDocument(@NonNull NativeFormDocument nativeFormDocument) {
        this.nativeFormDocument = nativeFormDocument;
    }

    @NonNull
    public FormProvider getFormProvider() {
        return nativeFormDocument.getFormProvider();
    }
}
