package com.pspdfkit.internal;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;

/**
 * Geometry of shape annotations (square, circle).
 */
public final class ShapeAnnotationUtils {

    /** Width of the annotation's border (its line width). */
    private static final int PROPERTY_LINE_WIDTH = 101;

    private ShapeAnnotationUtils() {
    }

    /** How far the border reaches into the bounding box from each side: the border lies inside the box. */
    public static float getBorderInset(@NonNull Annotation annotation) {
        return annotation.getInternal().getProperties().get(PROPERTY_LINE_WIDTH, 0.0f);
    }
}
