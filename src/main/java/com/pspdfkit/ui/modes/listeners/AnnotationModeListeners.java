package com.pspdfkit.ui.modes.listeners;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationChangeTracker;
import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;
import com.pspdfkit.ui.special_mode.controller.AnnotationModeController;
import com.pspdfkit.ui.special_mode.controller.AnnotationSelectionController;

/**
 * Registration of listeners for annotation creation mode, creation settings, editing mode,
 * selection, deselection and update events.
 */

public interface AnnotationModeListeners {

    /**
     * Registers a new listener for changes of the annotation creation mode.
     *
     * @param creationListener The listener for the current creation mode.
     * @see #removeOnAnnotationCreationModeChangeListener(CreationModeListener)
     */
    void addOnAnnotationCreationModeChangeListener(@NonNull CreationModeListener creationListener);

    /**
     * Removes a creation listener previously registered with {@link #addOnAnnotationCreationModeChangeListener(CreationModeListener)}
     *
     * @param creationListener A listener registered with {@link #addOnAnnotationCreationModeChangeListener(CreationModeListener)}.
     */
    void removeOnAnnotationCreationModeChangeListener(@NonNull CreationModeListener creationListener);

    /**
     * Registers a new listener for changes of the annotation creation mode settings.
     *
     * @param settingsListener The listener for settings changes.
     * @see #removeOnAnnotationCreationModeSettingsChangeListener(CreationSettingsListener)
     */
    void addOnAnnotationCreationModeSettingsChangeListener(@NonNull CreationSettingsListener settingsListener);

    /**
     * Removes a settings listener previously registered with {@link #addOnAnnotationCreationModeSettingsChangeListener(CreationSettingsListener)}
     *
     * @param settingsListener A listener registered with {@link #addOnAnnotationCreationModeSettingsChangeListener(CreationSettingsListener)}
     */
    void removeOnAnnotationCreationModeSettingsChangeListener(@NonNull CreationSettingsListener settingsListener);

    /**
     * Registers a new listener for the event of an annotation being selected.
     *
     * @param selectedListener The listener for selected annotations.
     * @see #removeOnAnnotationSelectedListener(SelectedListener)
     */
    void addOnAnnotationSelectedListener(@NonNull SelectedListener selectedListener);

    /**
     * Removes a selected listener previously registered with {@link #addOnAnnotationSelectedListener(SelectedListener)}
     *
     * @param selectedListener A listener registered with {@link #addOnAnnotationSelectedListener(SelectedListener)}
     */
    void removeOnAnnotationSelectedListener(@NonNull SelectedListener selectedListener);

    /**
     * Registers a new listener for the event of an annotation being deselected.
     *
     * @param deselectedListener The listener for deselected annotations.
     * @see #removeOnAnnotationDeselectedListener(DeselectedListener)
     */
    void addOnAnnotationDeselectedListener(@NonNull DeselectedListener deselectedListener);

    /**
     * Removes a deselected listener previously registered with {@link #addOnAnnotationDeselectedListener(DeselectedListener)}
     *
     * @param deselectedListener A listener registered with {@link #addOnAnnotationDeselectedListener(DeselectedListener)}
     */
    void removeOnAnnotationDeselectedListener(@NonNull DeselectedListener deselectedListener);

    /**
     * Registers a new listener for changes of the annotation editing mode.
     *
     * @param editingListener The listener for the current editing mode.
     * @see #removeOnAnnotationEditingModeChangeListener(EditingModeListener)
     */
    void addOnAnnotationEditingModeChangeListener(@NonNull EditingModeListener editingListener);

    /**
     * Removes an editing listener previously registered with {@link #addOnAnnotationEditingModeChangeListener(EditingModeListener)}
     *
     * @param editingListener A listener registered with {@link #addOnAnnotationEditingModeChangeListener(EditingModeListener)}
     */
    void removeOnAnnotationEditingModeChangeListener(@NonNull EditingModeListener editingListener);

    /**
     * Registers a new listener for the event of an annotation being updated.
     *
     * @param updatedListener The listener for updated annotations.
     * @see #removeOnAnnotationUpdatedListener(AnnotationChangeTracker.OnAnnotationUpdatedListener)
     */
    void addOnAnnotationUpdatedListener(@NonNull AnnotationChangeTracker.OnAnnotationUpdatedListener updatedListener);

    /**
     * Removes an update listener previously registered with {@link #addOnAnnotationUpdatedListener(AnnotationChangeTracker.OnAnnotationUpdatedListener)}
     *
     * @param updatedListener A listener registered with {@link #addOnAnnotationUpdatedListener(AnnotationChangeTracker.OnAnnotationUpdatedListener)}
     */
    void removeOnAnnotationUpdatedListener(@NonNull AnnotationChangeTracker.OnAnnotationUpdatedListener updatedListener);

    /**
     * Receives enter, change and exit events for annotation creation tools; each event passes the
     * controller of the active tool.
     */
    interface CreationModeListener {
        /**
         * Called when an annotation creation tool is activated.
         *
         * @param controller A {@link AnnotationCreationController} for the controller.
         */
        void onEnterAnnotationCreationMode(@NonNull AnnotationCreationController controller);

        /**
         * Called when the active annotation creation tool changes.
         *
         * @param controller A {@link AnnotationCreationController} for the controller.
         */
        void onChangeAnnotationCreationMode(@NonNull AnnotationCreationController controller);

        /**
         * Called when an annotation creation tool is deactivated.
         *
         * @param controller A {@link AnnotationCreationController} for the controller.
         */
        void onExitAnnotationCreationMode(@NonNull AnnotationCreationController controller);
    }

    /**
     * Receives a call whenever the settings of the current creation mode change, with the
     * controller holding them.
     */
    interface CreationSettingsListener {
        /**
         * Called when settings for an annotation creation mode changed.
         *
         * @param controller A {@link AnnotationCreationController} for the controller.
         */
        void onAnnotationCreationModeSettingsChange(@NonNull AnnotationCreationController controller);
    }

    /**
     * Receives enter, change and exit events for annotation editing, with the controller of the
     * editing mode.
     */
    interface EditingModeListener {
        /**
         * Called when an annotation editing tool is activated.
         *
         * @param controller A {@link AnnotationModeController} for the controller.
         */
        void onEnterAnnotationEditingMode(@NonNull AnnotationModeController controller);

        /**
         * Called when the active annotation editing tool changes.
         *
         * @param controller A {@link AnnotationModeController} for the controller.
         */
        void onChangeAnnotationEditingMode(@NonNull AnnotationModeController controller);

        /**
         * Called when an annotation editing tool is deactivated.
         *
         * @param controller A {@link AnnotationModeController} for the controller.
         */
        void onExitAnnotationEditingMode(@NonNull AnnotationModeController controller);
    }

    /**
     * Receives each deselection; byUser tells user-driven deselections apart from others.
     */
    interface DeselectedListener {
        /**
         * Called when an annotation was deselected.
         *
         * @param annotation An annotation which was deselected.
         * @param byUser Whether the deselection was done by the user.
         */
        void onAnnotationDeselected(@NonNull Annotation annotation, boolean byUser);
    }

    /**
     * Lets a listener veto a selection before it happens and be told once it has happened.
     */
    interface SelectedListener {

        /**
         * Called before an annotation gets selected.
         *
         * @param controller The selection controller handling the event.
         * @param annotation The annotation that is about to be selected.
         * @param immediately Whether the selection change is executed immediately.
         * @return Whether the selection should proceed.
         */
        boolean onPrepareAnnotationSelection(@NonNull AnnotationSelectionController controller, @NonNull Annotation annotation, boolean immediately);

        /**
         * Called when annotation has been selected.
         *
         * @param annotation The annotation that was selected.
         * @param unselectedOthers Whether this selection unselected all other annotations.
         */
        void onAnnotationSelected(@NonNull Annotation annotation, boolean unselectedOthers);
    }
}
