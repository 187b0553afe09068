package com.pspdfkit.annotations;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.AnnotationProperties;
import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.internal.ShapeAnnotationUtils;
import com.pspdfkit.utils.Size;

/**
 * Base annotation class for shape annotations.
 */
public abstract class ShapeAnnotation extends Annotation {
    /**
     * Creates a {@code ShapeAnnotation}.
     * @param pageIndex The page number this annotation should be placed on.
     */
    ShapeAnnotation(int pageIndex) {
        super(pageIndex);
    }

    @Override
    public void validateBoundingBoxChange(@NonNull RectF newBoundingBox,
                                          @NonNull RectF oldBoundingBox) {
        // Both boxes are required even though no further comparison is made here; subclasses may
        // rely on this having been checked.
        Preconditions.requireArgumentNotNull(newBoundingBox, "newBoundingBox");
        Preconditions.requireArgumentNotNull(oldBoundingBox, "oldBoundingBox");
    }

    /** {@inheritDoc} */
    @NonNull
    @Override
    public Size getMinSize() {
        // The border inset counts on both sides, so the minimum is twice it; for an inset of 3 the
        // box must be at least 6 by 6, or the base minimum if larger.
        float inset = ShapeAnnotationUtils.getBorderInset(this);
        float minSizeForBorderWidth = 2 * inset;
        // The smallest size is defined by the bounding box needed to display the border.
        return new Size(Math.max(minSize.width, minSizeForBorderWidth), Math.max(minSize.height, minSizeForBorderWidth));
    }

    /**
     * The flag controls whether appearance generation treats an unset fill color as transparent.
     */
    ShapeAnnotation(@NonNull AnnotationProperties annotation, boolean assumeTransparentFillColorForAppearanceGeneration) {
        super(annotation, assumeTransparentFillColorForAppearanceGeneration);
    }
}
