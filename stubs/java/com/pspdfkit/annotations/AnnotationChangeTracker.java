package com.pspdfkit.annotations;

import androidx.annotation.NonNull;

/*
 * Stand-in for the change tracking of the PDF kit's native annotation core (not available): the
 * members the kit's mode listeners and Instant mapper name; nothing reports updates.
 */
public interface AnnotationChangeTracker {

    boolean hasUnsavedChanges();

    interface OnAnnotationUpdatedListener {
        void onAnnotationUpdated(@NonNull Annotation annotation);
    }
}
