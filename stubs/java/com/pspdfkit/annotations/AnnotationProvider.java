package com.pspdfkit.annotations;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.InternalAnnotationProvider;

/*
 * Stand-in for the annotation provider of the PDF kit's native annotation core (not available): a
 * document's annotations looked up through its form manager, with change tracking that reports
 * nothing.
 */
public interface AnnotationProvider extends InternalAnnotationProvider, AnnotationChangeTracker {

    /** Annotations are kept by the renderer, which this stand-in does not have: there is none to remove. */
    default void removeAnnotationFromPage(@NonNull Annotation annotation) {
    }
}
