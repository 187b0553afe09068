package com.pspdfkit.internal.views.document;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;

/**
 * Receives requests to open an editor for an annotation.
 */
public interface AnnotationEditListener {
    /**
     * Called when edit process is being started.
     *
     * @param annotation Annotation being edited.
     */
    void onEditAnnotation(@NonNull final Annotation annotation, boolean created);
}
