package com.pspdfkit.annotations;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.AnnotationProperties;

/**
 * Rich media annotation.
 *
 * Refer to {@link MediaAnnotation} for base class methods.
 */
public class RichMediaAnnotation extends MediaAnnotation {

    /**
     * The file extension may be null and is handed unchanged to the media base class.
     */
    public RichMediaAnnotation(@NonNull AnnotationProperties annotation, boolean isNew, @Nullable String fileExtension) {
        super(annotation, isNew, fileExtension);
    }

    @NonNull
    @Override
    public AnnotationType getType() {
        return AnnotationType.RICHMEDIA;
    }
}
