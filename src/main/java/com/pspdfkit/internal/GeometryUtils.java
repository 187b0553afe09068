package com.pspdfkit.internal;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;

/**
 * Geometry helpers for transforming annotation points.
 */
public final class GeometryUtils {

    private GeometryUtils() {
    }

    /** A usable scale factor: finite and not zero. */
    public static boolean isValidScale(float scale) {
        return !Float.isNaN(scale) && !Float.isInfinite(scale) && scale != 0f;
    }

    /**
     * The matrix that maps the old rectangle onto the new one; works for PDF rectangles too, whose
     * top lies above their bottom.
     */
    @NonNull
    public static Matrix createTransformMatrix(@NonNull RectF oldBounds, @NonNull RectF newBounds) {
        float scaleX = (newBounds.right - newBounds.left) / (oldBounds.right - oldBounds.left);
        float scaleY = (newBounds.bottom - newBounds.top) / (oldBounds.bottom - oldBounds.top);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-oldBounds.left, -oldBounds.top);
        matrix.postScale(isValidScale(scaleX) ? scaleX : 1f, isValidScale(scaleY) ? scaleY : 1f);
        matrix.postTranslate(newBounds.left, newBounds.top);
        return matrix;
    }

    public static void mapPoint(@NonNull PointF point, @NonNull Matrix matrix) {
        float[] coordinates = {point.x, point.y};
        matrix.mapPoints(coordinates);
        point.set(coordinates[0], coordinates[1]);
    }
}
