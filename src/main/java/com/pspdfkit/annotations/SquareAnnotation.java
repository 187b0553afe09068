package com.pspdfkit.annotations;

import android.graphics.RectF;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.pspdfkit.internal.AnnotationProperties;
import com.pspdfkit.internal.Preconditions;

/**
 * Square annotation.
 *
 * Refer to {@link ShapeAnnotation} for base class methods.
 */
public class SquareAnnotation extends ShapeAnnotation {

    /**
     * Creates a {@code SquareAnnotation}.
     *
     * @param pageIndex The page number this annotation should be placed on.
     * @param boundingBox Rectangle as a {@link RectF}, defining the bounds of the annotation in PDF coordinate space of the annotation.
     */
    public SquareAnnotation(@IntRange(from = 0) int pageIndex, @NonNull RectF boundingBox) {
        super(pageIndex);
        // A null box is rejected before anything is stored; the argument is reported as "rect".
        Preconditions.requireArgumentNotNull(boundingBox, "rect");
        // Property 9 holds the bounding box; it is stored directly, without checks for empty or
        // inverted rectangles.
        properties.set(9, boundingBox);
    }

    @NonNull
    @Override
    public AnnotationType getType() {
        return AnnotationType.SQUARE;
    }

    /** Creates a copy of this annotation. */
    @Override
    Annotation copy() {
        // The copy wraps a fresh AnnotationProperties built from this annotation's properties and is
        // marked new, so it is not tied to the original's existing document entry.
        Annotation copy = new SquareAnnotation(new AnnotationProperties(getInternal().getProperties()), true);
        // prepareForCopy adjusts the copied data so it can be added as a separate annotation.
        copy.getInternal().prepareForCopy();
        return copy;
    }

    public SquareAnnotation(@NonNull AnnotationProperties annotation, boolean assumeTransparentFillColorForAppearanceGeneration) {
        super(annotation, assumeTransparentFillColorForAppearanceGeneration);
    }
}
