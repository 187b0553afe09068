/*
 * Overrides the callbacks it declares with empty bodies, so a subclass overrides only the events
 * it needs. Arguments are never read. onPageClick and onDocumentClick return false and
 * onDocumentSave returns true, the same results as the static defaults in DocumentCallbacksKt.
 */
package com.pspdfkit.callbacks;

import android.graphics.PointF;
import android.view.MotionEvent;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.SaveOptions;

/**
 * Empty implementation of {@link DocumentListener} to be used as a convenience.
 */
public class EmptyDocumentListener implements DocumentListener {

    @Override
    @UiThread
    public void onDocumentLoaded(@NonNull PdfDocument document) {

    }

    @Override
    public void onDocumentLoadFailed(@NonNull Throwable exception) {

    }

    @Override
    public void onPageUpdated(@NonNull PdfDocument document, @IntRange(from = 0) int pageIndex) {

    }

    @Override
    public void onPageChanged(@NonNull PdfDocument document, @IntRange(from = 0) int pageIndex) {

    }

    /**
     * False reports the tap as unhandled, as in PageClickListener's contract for the same method.
     * An override returns true to claim it.
     */
    @Override
    public boolean onPageClick(@NonNull PdfDocument document, @IntRange(from = 0) int pageIndex, @Nullable MotionEvent event, @Nullable PointF pageClickPosition, @Nullable Annotation clickedAnnotation) {
        return false;
    }

    /**
     * Same unhandled result for a document tap.
     */
    @Override
    public boolean onDocumentClick() {
        return false;
    }

    /**
     * Returns true, unlike the click callbacks. A subclass wanting a false result here must
     * override this method.
     */
    @Override
    public boolean onDocumentSave(@NonNull PdfDocument document, @NonNull SaveOptions saveOptions) {
        return true;
    }

    @Override
    public void onDocumentSaved(@NonNull PdfDocument document) {

    }

    @Override
    public void onDocumentSaveFailed(@NonNull PdfDocument document, @NonNull Throwable exception) {

    }

    @Override
    public void onDocumentSaveCancelled(PdfDocument document) {

    }

    @Override
    public void onDocumentZoomed(@NonNull PdfDocument document, @IntRange(from = 0) int pageIndex, float scaleFactor) {

    }
}
