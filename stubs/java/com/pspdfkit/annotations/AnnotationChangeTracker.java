package com.pspdfkit.annotations;

import androidx.annotation.NonNull;

/*
 * Stand-in for the change tracking of the PDF kit's native annotation core (not available): only
 * the listener type the kit's mode listeners take; nothing reports updates.
 */
public interface AnnotationChangeTracker {

    interface OnAnnotationUpdatedListener {
        void onAnnotationUpdated(@NonNull Annotation annotation);
    }
}
