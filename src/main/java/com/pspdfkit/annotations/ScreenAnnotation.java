/*
 * Adds no state or behavior beyond MediaAnnotation; it only reports the SCREEN annotation type.
 */
package com.pspdfkit.annotations;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.AnnotationProperties;

/**
 * Screen annotation.
 *
 * Refer to {@link MediaAnnotation} for base class methods.
 */
public class ScreenAnnotation extends MediaAnnotation {

    /**
     * All three arguments, including a possibly null file extension, go unchanged to
     * MediaAnnotation.
     */
    public ScreenAnnotation(@NonNull AnnotationProperties annotation, boolean isNew, @Nullable String fileExtension) {
        super(annotation, isNew, fileExtension);
    }

    @NonNull
    @Override
    public AnnotationType getType() {
        return AnnotationType.SCREEN;
    }
}
