package com.pspdfkit.ui.inspector.annotation;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;
import com.pspdfkit.ui.special_mode.controller.AnnotationInspectorState;

/**
 * This interface abstracts away the functionality that is required from a property inspector in order to work with the active
 * {@link com.pspdfkit.ui.special_mode.controller.AnnotationTool}.
 */
public interface AnnotationCreationInspectorController extends AnnotationInspectorState {

    /**
     * Binds the given annotation creation controller.
     * @param annotationCreationController The newly bound annotation creation controller.
     */
    void bindController(@NonNull AnnotationCreationController annotationCreationController);

    /**
     * If called the {@link AnnotationCreationInspectorController} needs to drop all references it holds.
     */
    void unbindController();

    /**
     * Called to restore the inspector state.
     * @param savedState The previously saved state using {@link #onSaveInstanceState(Bundle)}.
     */
    void onRestoreInstanceState(@NonNull Bundle savedState);

    /**
     * Called to store the inspector state into the provided bundle.
     */
    void onSaveInstanceState(@NonNull Bundle outState);

}
