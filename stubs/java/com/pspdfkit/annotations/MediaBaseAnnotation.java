package com.pspdfkit.annotations;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.AnnotationProperties;

/*
 * Stand-in for the PDF kit's media annotation base (its media playback is not rebuilt): only what the
 * media annotations call, the constructor; it keeps the annotation's properties and the given intent; plays nothing.
 */
public abstract class MediaBaseAnnotation extends Annotation {
    @Nullable private final String annotationIntent;

    MediaBaseAnnotation(@NonNull AnnotationProperties properties, boolean canUseCache, @Nullable String annotationIntent) {
        super(properties, canUseCache);
        this.annotationIntent = annotationIntent;
    }
}
