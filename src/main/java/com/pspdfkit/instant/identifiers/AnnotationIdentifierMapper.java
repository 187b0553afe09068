package com.pspdfkit.instant.identifiers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationChangeTracker;

/**
 * Maps annotations to identifiers and back.
 */
public interface AnnotationIdentifierMapper extends AnnotationChangeTracker {

    /**
     * Returns {@code true} if there are any unsaved changes for this mapper.
     */
    @Override
    boolean hasUnsavedChanges();

    /**
     * Returns the unique identifier for the given annotation.
     */
    @NonNull
    String getIdentifierForAnnotation(@NonNull Annotation annotation) throws IllegalStateException;

    /**
     * Returns the annotation for the given identifier, or {@code null} if there is none.
     */
    @Nullable Annotation getAnnotationForIdentifier(@NonNull String uniqueIdentifier);
}
