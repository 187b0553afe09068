package com.pspdfkit.internal;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.AnnotationChangeTracker;
import com.pspdfkit.ui.modes.listeners.AnnotationModeListeners;

/*
 * Stand-in for the annotation listener registry of the PDF kit's renderer UI (not rebuilt): the
 * registrations the kit's listener dispatcher implements.
 */
public interface AnnotationListenerRegistry {
    void addOnAnnotationCreationModeChangeListener(@NonNull AnnotationModeListeners.CreationModeListener listener);

    void removeOnAnnotationCreationModeChangeListener(@NonNull AnnotationModeListeners.CreationModeListener listener);

    void addOnAnnotationCreationModeSettingsChangeListener(@NonNull AnnotationModeListeners.CreationSettingsListener listener);

    void removeOnAnnotationCreationModeSettingsChangeListener(@NonNull AnnotationModeListeners.CreationSettingsListener listener);

    void addOnAnnotationDeselectedListener(@NonNull AnnotationModeListeners.DeselectedListener listener);

    void removeOnAnnotationDeselectedListener(@NonNull AnnotationModeListeners.DeselectedListener listener);

    void addOnAnnotationEditingModeChangeListener(@NonNull AnnotationModeListeners.EditingModeListener listener);

    void removeOnAnnotationEditingModeChangeListener(@NonNull AnnotationModeListeners.EditingModeListener listener);

    void addOnAnnotationSelectedListener(@NonNull AnnotationModeListeners.SelectedListener listener);

    void removeOnAnnotationSelectedListener(@NonNull AnnotationModeListeners.SelectedListener listener);

    void addOnAnnotationUpdatedListener(@NonNull AnnotationChangeTracker.ChangeListener listener);

    void removeOnAnnotationUpdatedListener(@NonNull AnnotationChangeTracker.ChangeListener listener);
}
