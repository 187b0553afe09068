// Stand-in for the PDF kit's outline view (the outline, bookmark and annotation list of its renderer UI, not rebuilt): only the tap listener types; it shows nothing.
package com.pspdfkit.ui;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.document.OutlineElement;

public class PdfOutlineView {

    public interface OnOutlineElementTapListener {
        void onOutlineElementTap(@NonNull PdfOutlineView pdfOutlineView, @NonNull OutlineElement outlineElement);
    }

    public interface OnAnnotationTapListener {
        void onAnnotationTap(@NonNull PdfOutlineView pdfOutlineView, @NonNull Annotation annotation);
    }
}
