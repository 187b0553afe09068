// Stand-in for the PDF kit's document view (the page-scrolling view of its renderer, not rebuilt): it shows no document, so it has no page views; draws nothing.
package com.pspdfkit.internal.views.document;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.internal.PageView;
import com.pspdfkit.internal.PasteManager;

import java.util.List;

public class DocumentView {

    @Nullable
    public PdfDocument getDocument() {
        return null;
    }

    @Nullable
    public PageView getPageViewForPage(int pageIndex) {
        return null;
    }

    public void refreshAnnotations(@NonNull List<Annotation> annotations) {
    }

    /** The paste manager of the shown document; no document is shown, so there is none. */
    @Nullable
    public PasteManager getPasteManager() {
        return null;
    }
}
