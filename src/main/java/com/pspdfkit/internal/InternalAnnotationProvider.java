package com.pspdfkit.internal;

import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;

/**
 * Looks up a document's annotations by page and object number.
 */
public interface InternalAnnotationProvider {

    @Nullable
    Annotation getAnnotation(int pageIndex, int objectNumber);
}
