/*
 * Defines the contract for an annotation editing mode controller; because it extends
 * FragmentModeController, implementers also supply a DocumentFragment and exitActiveMode. It
 * groups access to configuration and listeners, audio recording and playback, inspector binding,
 * and actions on the currently selected annotation, which may be null.
 */
package com.pspdfkit.ui.special_mode.controller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.ui.modes.listeners.AnnotationModeListeners;
import com.pspdfkit.ui.special_mode.controller.host.FragmentModeController;

/**
 * Controller of the annotation editing mode.
 */
public interface AnnotationModeController extends FragmentModeController {

    @NonNull PdfConfiguration getConfiguration();

    @NonNull AnnotationModeListeners getAnnotationManager();

    void startRecording();

    void stopRecording();

    void enterAudioPlaybackMode();

    void enterAudioRecordingMode();

    boolean shouldDisplayRecordAudioButton();

    boolean shouldDisplayPlayAudioButton();

    void recordAnnotationZIndexEdit(@NonNull Annotation annotation, int oldIndex, int newIndex);

    boolean shouldDisplayPicker();

    void unbindAnnotationInspectorController();

    /**
     * The state object passed here has setters for enabled, visible and selected, so the
     * controller can set the inspector's appearance through it.
     */
    void bindAnnotationInspectorController(@NonNull AnnotationInspectorState annotationInspectorState);

    @Nullable Annotation getCurrentlySelectedAnnotation();

    void deleteCurrentlySelectedAnnotation();

    void saveCurrentlySelectedAnnotation();

    void toggleAnnotationInspector();

    void showAnnotationEditor(@NonNull Annotation annotation);

    void showEditedAnnotationPositionOnThePage(int modifiedPageIndex);

}
