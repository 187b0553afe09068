package com.pspdfkit.utils;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Helpers for PDF coordinates, where y grows upward (a rect's top is above its bottom).
 */
public final class PdfUtils {

    private PdfUtils() {
    }

    /** The smallest PDF rect holding all the rects; an empty rect when there are none. */
    @NonNull
    public static RectF createPdfRectUnion(@NonNull List<RectF> rects) {
        if (rects.isEmpty()) {
            return new RectF();
        }
        RectF union = new RectF(rects.get(0));
        for (RectF rect : rects) {
            union.left = Math.min(union.left, rect.left);
            union.right = Math.max(union.right, rect.right);
            union.top = Math.max(union.top, rect.top);
            union.bottom = Math.min(union.bottom, rect.bottom);
        }
        return union;
    }
}
