package com.pspdfkit.ui.special_mode.controller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.ui.modes.listeners.AnnotationModeListeners;

/*
 * Stand-in for the PDF kit's annotation creation controller (a mode of its renderer UI, not
 * rebuilt): only the type the kit's listeners and inspectors take.
 */
public interface AnnotationCreationController {

    @Nullable AnnotationTool getActiveAnnotationTool();

    @Nullable AnnotationToolVariant getActiveAnnotationToolVariant();

    @NonNull AnnotationModeListeners getAnnotationManager();

    void bindAnnotationInspectorController(@NonNull AnnotationInspectorState annotationInspectorState);

    void unbindAnnotationInspectorController();
}
