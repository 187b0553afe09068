package com.pspdfkit.callbacks;

import android.graphics.PointF;
import android.view.MotionEvent;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.document.PdfDocument;

/**
 * Listener for page tap interception.
 */
public interface PageClickListener {

    /**
     * Called when a tap happened on a page.
     *
     * @param document Document the tap event occurred in.
     * @param pageIndex Index of the tapped page, zero based.
     * @param event Original {@link MotionEvent}, or null.
     * @param pageClickPosition Tapped position in page coordinates, or null.
     * @param annotation The tapped annotation or null, if no annotation was tapped.
     * @return Whether the click was handled.
     */
    boolean onPageClick(@NonNull PdfDocument document, @IntRange(from = 0) int pageIndex, @Nullable MotionEvent event, @Nullable PointF pageClickPosition, @Nullable Annotation annotation);
}
