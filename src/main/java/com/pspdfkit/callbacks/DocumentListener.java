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
 * Told what happens to the document a view shows: loading, pages, clicks, zoom and saving.
 */
public interface DocumentListener {

    @UiThread
    void onDocumentLoaded(@NonNull PdfDocument document);

    void onDocumentLoadFailed(@NonNull Throwable exception);

    void onPageUpdated(@NonNull PdfDocument document, @IntRange(from = 0) int pageIndex);

    void onPageChanged(@NonNull PdfDocument document, @IntRange(from = 0) int pageIndex);

    /** Whether the click was handled. */
    boolean onPageClick(@NonNull PdfDocument document, @IntRange(from = 0) int pageIndex, @Nullable MotionEvent event,
            @Nullable PointF pageClickPosition, @Nullable Annotation clickedAnnotation);

    /** Whether the click was handled. */
    boolean onDocumentClick();

    /** Whether the document may be saved. */
    boolean onDocumentSave(@NonNull PdfDocument document, @NonNull SaveOptions saveOptions);

    void onDocumentSaved(@NonNull PdfDocument document);

    void onDocumentSaveFailed(@NonNull PdfDocument document, @NonNull Throwable exception);

    void onDocumentSaveCancelled(PdfDocument document);

    void onDocumentZoomed(@NonNull PdfDocument document, @IntRange(from = 0) int pageIndex, float scaleFactor);
}
