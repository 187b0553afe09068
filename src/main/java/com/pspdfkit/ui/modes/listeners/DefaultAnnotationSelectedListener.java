package com.pspdfkit.ui.modes.listeners;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.ui.special_mode.controller.AnnotationSelectionController;

/**
 * This class is the default implementation of a SelectedListener for annotations
 * it simply returns true when calling {@link #onPrepareAnnotationSelection(AnnotationSelectionController, Annotation, boolean)}
 * and does nothing else.
 */
public class DefaultAnnotationSelectedListener implements AnnotationModeListeners.SelectedListener {

    /**
     * Returning true lets every selection proceed, so this listener never vetoes one.
     */
    @Override
    public boolean onPrepareAnnotationSelection(@NonNull AnnotationSelectionController controller, @NonNull Annotation annotation, boolean immediately) {
        return true;
    }

    @Override
    public void onAnnotationSelected(@NonNull Annotation annotation, boolean unselectedOthers) {
        // Do nothing in the default implementation.
    }
}
