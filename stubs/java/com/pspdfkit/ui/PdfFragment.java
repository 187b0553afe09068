// Stand-in for the PDF kit's viewer fragment (its renderer UI, not rebuilt): keeps the page, the selection and its document listeners; it loads and shows no document.
package com.pspdfkit.ui;

import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.callbacks.DocumentListener;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.internal.views.document.DocumentView;

import java.util.ArrayList;
import java.util.List;

public class PdfFragment extends DocumentFragment {

    @NonNull private final PdfConfiguration configuration = new PdfConfiguration();
    @NonNull private final DocumentView documentView = new DocumentView();
    @NonNull private final List<DocumentListener> documentListeners = new ArrayList<>();
    @Nullable private Annotation selectedAnnotation;
    private int pageIndex = -1;

    /** No document is loaded by this stand-in. */
    @Nullable
    public PdfDocument getDocument() {
        return null;
    }

    @NonNull
    public PdfConfiguration getConfiguration() {
        return configuration;
    }

    public void addDocumentListener(@NonNull DocumentListener listener) {
        documentListeners.add(listener);
    }

    public void removeDocumentListener(@NonNull DocumentListener listener) {
        documentListeners.remove(listener);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex, boolean animated) {
        this.pageIndex = pageIndex;
    }

    public void setSelectedAnnotation(@Nullable Annotation annotation) {
        selectedAnnotation = annotation;
    }

    public void beginNavigation() {
    }

    public void endNavigation() {
    }

    /** The renderer that runs actions is not here: the action is not run. */
    public void executeAction(@NonNull Action action) {
    }

    @NonNull
    public Parcelable getState() {
        return new Bundle();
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
