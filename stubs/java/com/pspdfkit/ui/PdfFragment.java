// Stand-in for the PDF kit's viewer fragment (its renderer UI, not rebuilt): only what the text selection toolbar calls; it shows no document.
package com.pspdfkit.ui;

import android.graphics.RectF;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.internal.views.document.DocumentView;

public class PdfFragment extends DocumentFragment {

    @NonNull private final PdfConfiguration configuration = new PdfConfiguration();
    @NonNull private final DocumentView documentView = new DocumentView();

    @NonNull
    public PdfConfiguration getConfiguration() {
        return configuration;
    }

    /** The fragment's document view. */
    @NonNull
    public DocumentView getInternal() {
        return documentView;
    }

    /** Sets the rect to the page's visible area; no page is shown, so it is empty. */
    public void getVisiblePdfRect(@NonNull RectF targetRect, @IntRange(from = 0) int pageIndex) {
        targetRect.setEmpty();
    }
}
