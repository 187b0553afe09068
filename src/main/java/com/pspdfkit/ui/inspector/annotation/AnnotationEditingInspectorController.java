package com.pspdfkit.ui.inspector.annotation;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.pspdfkit.ui.special_mode.controller.AnnotationInspectorState;
import com.pspdfkit.ui.special_mode.controller.AnnotationModeController;

/**
 * This interface abstracts away the functionality that is required from a property inspector in order to work with
 * the selected annotation.
 */
public interface AnnotationEditingInspectorController extends AnnotationInspectorState {

    /**
     * Binds the given annotation editing controller.
     *
     * @param annotationController The newly bound annotation edit controller.
     */
    void bindController(@NonNull AnnotationModeController annotationController);

    /**
     * If called the {@link AnnotationEditingInspectorController} needs to drop all references it holds.
     */
    void unbindController();

    /** Called to restore the inspector state. */
    void onRestoreInstanceState(@NonNull Bundle savedState);

    /** Called to store the inspector state into the provided bundle. */
    void onSaveInstanceState(@NonNull Bundle outState);
}
