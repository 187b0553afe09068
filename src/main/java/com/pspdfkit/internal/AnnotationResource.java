/*
 * Pairs an annotation with a resource name; both are fixed at construction and returned as given.
 */
package com.pspdfkit.internal;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;

/**
 * A named resource (e.g. an appearance stream) attached to an annotation.
 */
public class AnnotationResource {

    /**
     * The annotation owning the resource, kept by reference rather than copied.
     */
    @NonNull private final Annotation annotation;
    @NonNull private final String name;

    public AnnotationResource(@NonNull Annotation annotation, @NonNull String name) {
        this.annotation = annotation;
        this.name = name;
    }

    @NonNull
    public Annotation getAnnotation() {
        return annotation;
    }

    @NonNull
    public String getName() {
        return name;
    }
}
