package com.pspdfkit.annotations;

import androidx.annotation.NonNull;

import java.util.List;

/*
 * Stand-in for the change tracking of the PDF kit's native annotation core (not available): the
 * members the kit's listeners, dispatcher and Instant mapper name; nothing reports changes.
 */
public interface AnnotationChangeTracker {

    boolean hasUnsavedChanges();

    void addOnAnnotationUpdatedListener(@NonNull ChangeListener listener);

    void removeOnAnnotationUpdatedListener(@NonNull ChangeListener listener);

    interface OnAnnotationUpdatedListener {
        void onAnnotationUpdated(@NonNull Annotation annotation);
    }

    interface ChangeListener {
        void onAnnotationCreated(@NonNull Annotation annotation);

        void onAnnotationUpdated(@NonNull Annotation annotation);

        void onAnnotationRemoved(@NonNull Annotation annotation);

        void onAnnotationZOrderChanged(int pageIndex, @NonNull List<Annotation> oldOrder, @NonNull List<Annotation> newOrder);
    }
}
