/*
 * Holds listeners for annotation selection, deselection, creation mode, creation settings, editing
 * mode and annotation changes, and fans each notification out to the matching set. Mode and
 * selection notifications come from callers and are checked to be on the UI thread before each
 * loop. Change events come from the current document's annotation provider. The dispatcher's
 * subscription to that provider is re-evaluated by setDocument and by the change set's callback: a
 * non-empty change set subscribes it, and an empty one unsubscribes it. Change events raised off
 * the UI thread are posted to the main looper, so change listeners run on that thread either way.
 */
package com.pspdfkit.internal.views.document;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationChangeTracker;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.internal.AnnotationListenerRegistry;
import com.pspdfkit.internal.ListenerSet;
import com.pspdfkit.internal.ThreadUtils;
import com.pspdfkit.ui.modes.listeners.AnnotationModeListeners;
import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;
import com.pspdfkit.ui.special_mode.controller.AnnotationModeController;
import com.pspdfkit.ui.special_mode.controller.AnnotationSelectionController;

import java.util.List;

public class AnnotationListenerDispatcher implements AnnotationListenerRegistry, AnnotationChangeTracker.ChangeListener {

    @NonNull private final ListenerSet<AnnotationModeListeners.SelectedListener> selectedListeners = new ListenerSet<>();
    @NonNull private final ListenerSet<AnnotationModeListeners.DeselectedListener> deselectedListeners = new ListenerSet<>();
    @NonNull private final ListenerSet<AnnotationModeListeners.CreationModeListener> creationModeListeners = new ListenerSet<>();
    @NonNull private final ListenerSet<AnnotationModeListeners.CreationSettingsListener> creationModeSettingsListeners = new ListenerSet<>();
    @NonNull private final ListenerSet<AnnotationModeListeners.EditingModeListener> editingModeListeners = new ListenerSet<>();
    /**
     * Unlike the other sets, this one is built with a callback, and whether it is empty decides
     * whether the dispatcher stays subscribed to the document's annotation provider.
     */
    @NonNull private final ListenerSet<AnnotationChangeTracker.ChangeListener> updatedListeners;
    /**
     * Bound to the main looper; it carries change events raised on other threads to the UI thread,
     * and removeAllListeners drops anything still queued on it.
     */
    @NonNull private final Handler mainHandler;
    /**
     * Null until setDocument is first called; while it is null, updateUpdatedListenerRegistration
     * returns early, so change listeners added earlier subscribe nothing until setDocument runs.
     */
    @Nullable private PdfDocument document;

    public AnnotationListenerDispatcher() {
        super();
        mainHandler = new Handler(Looper.getMainLooper());
        // The set is given a callback into onUpdatedListenersChanged, so the provider subscription
        // is re-evaluated from the set itself rather than from each add and remove method.
        this.updatedListeners = new ListenerSet<>(this::onUpdatedListenersChanged);
    }

    /**
     * The argument is not used; the registration is recomputed from the updatedListeners field.
     */
    private void onUpdatedListenersChanged(@NonNull final ListenerSet<AnnotationChangeTracker.ChangeListener> changeListeners) {
        updateUpdatedListenerRegistration();
    }

    @Override
    public void addOnAnnotationCreationModeChangeListener(@NonNull final AnnotationModeListeners.CreationModeListener listener) {
        creationModeListeners.addListener(listener);
    }

    @Override
    public void addOnAnnotationCreationModeSettingsChangeListener(@NonNull final AnnotationModeListeners.CreationSettingsListener listener) {
        creationModeSettingsListeners.addListener(listener);
    }

    @Override
    public void addOnAnnotationDeselectedListener(@NonNull final AnnotationModeListeners.DeselectedListener listener) {
        deselectedListeners.addListener(listener);
    }

    @Override
    public void addOnAnnotationEditingModeChangeListener(@NonNull final AnnotationModeListeners.EditingModeListener listener) {
        editingModeListeners.addListener(listener);
    }

    @Override
    public void addOnAnnotationSelectedListener(@NonNull final AnnotationModeListeners.SelectedListener listener) {
        selectedListeners.addListener(listener);
    }

    @Override
    public void addOnAnnotationUpdatedListener(@NonNull final AnnotationChangeTracker.ChangeListener listener) {
        // Adding a change listener goes through the set's callback, which can subscribe the
        // dispatcher to the current document's provider.
        updatedListeners.addListener(listener);
    }

    public void notifyEnterCreationMode(@NonNull final AnnotationCreationController settings) {
        // Unlike the change callbacks, mode and selection notifications never hop to the main
        // handler; each one checks the UI thread before iterating its set.
        ThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        for (final AnnotationModeListeners.CreationModeListener creationMode : creationModeListeners) {
            creationMode.onEnterAnnotationCreationMode(settings);
        }
    }

    public void notifyExitCreationMode(@NonNull final AnnotationCreationController settings) {
        ThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        for (final AnnotationModeListeners.CreationModeListener creationMode : creationModeListeners) {
            creationMode.onExitAnnotationCreationMode(settings);
        }
    }

    public void notifyCreationModeSettingsChange(@NonNull final AnnotationCreationController settings) {
        ThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        for (final AnnotationModeListeners.CreationSettingsListener creationModeSettings : creationModeSettingsListeners) {
            creationModeSettings.onAnnotationCreationModeSettingsChange(settings);
        }
    }

    @Override
    public void onAnnotationCreated(@NonNull final Annotation annotation) {
        // On the UI thread, listeners run synchronously before this method returns. From any other
        // thread the event is posted, so the call returns at once and delivery happens later to
        // whatever listeners the set holds when the posted task runs.
        if (ThreadUtils.isUiThread()) {
            for (final AnnotationChangeTracker.ChangeListener updated : updatedListeners) {
                updated.onAnnotationCreated(annotation);
            }
        } else {
            mainHandler.post(() -> dispatchAnnotationCreated(annotation));
        }
    }

    @Override
    public void onAnnotationRemoved(@NonNull final Annotation annotation) {
        if (ThreadUtils.isUiThread()) {
            for (final AnnotationChangeTracker.ChangeListener updated : updatedListeners) {
                updated.onAnnotationRemoved(annotation);
            }
        } else {
            mainHandler.post(() -> dispatchAnnotationRemoved(annotation));
        }
    }

    @Override
    public void onAnnotationUpdated(@NonNull final Annotation annotation) {
        if (ThreadUtils.isUiThread()) {
            for (final AnnotationChangeTracker.ChangeListener updated : updatedListeners) {
                updated.onAnnotationUpdated(annotation);
            }
        } else {
            mainHandler.post(() -> dispatchAnnotationUpdated(annotation));
        }
    }

    @Override
    public void onAnnotationZOrderChanged(final int pageIndex, @NonNull final List<Annotation> oldOrder,
                                          @NonNull final List<Annotation> newOrder) {
        // This follows the same thread rule as the other change callbacks; the old and new order
        // lists are handed on as the same references, including to the posted task.
        if (ThreadUtils.isUiThread()) {
            for (final AnnotationChangeTracker.ChangeListener listener : updatedListeners) {
                listener.onAnnotationZOrderChanged(pageIndex, oldOrder, newOrder);
            }
        } else {
            mainHandler.post(() -> dispatchAnnotationZOrderChanged(pageIndex, oldOrder, newOrder));
        }
    }

    @Override
    public void removeOnAnnotationCreationModeChangeListener(@NonNull final AnnotationModeListeners.CreationModeListener listener) {
        creationModeListeners.removeListener(listener);
    }

    @Override
    public void removeOnAnnotationCreationModeSettingsChangeListener(@NonNull final AnnotationModeListeners.CreationSettingsListener listener) {
        creationModeSettingsListeners.removeListener(listener);
    }

    @Override
    public void removeOnAnnotationDeselectedListener(@NonNull final AnnotationModeListeners.DeselectedListener listener) {
        deselectedListeners.removeListener(listener);
    }

    @Override
    public void removeOnAnnotationEditingModeChangeListener(@NonNull final AnnotationModeListeners.EditingModeListener listener) {
        editingModeListeners.removeListener(listener);
    }

    @Override
    public void removeOnAnnotationSelectedListener(@NonNull final AnnotationModeListeners.SelectedListener listener) {
        selectedListeners.removeListener(listener);
    }

    @Override
    public void removeOnAnnotationUpdatedListener(@NonNull final AnnotationChangeTracker.ChangeListener listener) {
        // Removing a change listener goes through the set's callback, so dropping the last one can
        // end the provider subscription.
        updatedListeners.removeListener(listener);
    }

    public void notifyChangeCreationMode(@NonNull final AnnotationCreationController settings) {
        ThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        for (final AnnotationModeListeners.CreationModeListener creationMode : creationModeListeners) {
            creationMode.onChangeAnnotationCreationMode(settings);
        }
    }

    public void notifyEnterEditingMode(@NonNull final AnnotationModeController controller) {
        ThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        for (final AnnotationModeListeners.EditingModeListener editingMode : editingModeListeners) {
            editingMode.onEnterAnnotationEditingMode(controller);
        }
    }

    public void notifyExitEditingMode(@NonNull final AnnotationModeController controller) {
        ThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        for (final AnnotationModeListeners.EditingModeListener editingMode : editingModeListeners) {
            editingMode.onExitAnnotationEditingMode(controller);
        }
    }

    /**
     * Deselection cannot be vetoed; unlike notifyPrepareAnnotationSelection, every listener is
     * called regardless of what the others do.
     */
    public void notifyAnnotationDeselected(@NonNull final Annotation annotation, final boolean userInteractionEvent) {
        ThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        for (final AnnotationModeListeners.DeselectedListener deselected : deselectedListeners) {
            deselected.onAnnotationDeselected(annotation, userInteractionEvent);
        }
    }

    /**
     * Subscribes or unsubscribes this dispatcher with the document's annotation provider based
     * only on whether any change listener is registered. For example, when this runs with a
     * document set and one change listener present, the set is non-empty and the dispatcher is
     * added to the provider; once that listener is gone, the set is empty and the dispatcher is
     * removed. With no document the call does nothing, and setDocument later applies the current
     * state.
     */
    private void updateUpdatedListenerRegistration() {
        if (document == null) {
            return;
        }
        if (updatedListeners.isEmpty()) {
            document.getAnnotationProvider().removeOnAnnotationUpdatedListener(this);
        } else {
            document.getAnnotationProvider().addOnAnnotationUpdatedListener(this);
        }
    }

    public void notifyAnnotationSelected(@NonNull final Annotation annotation, final boolean userInteractionEvent) {
        ThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        for (final AnnotationModeListeners.SelectedListener selected : selectedListeners) {
            selected.onAnnotationSelected(annotation, userInteractionEvent);
        }
    }

    public void notifyChangeEditingMode(@NonNull final AnnotationModeController controller) {
        ThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        for (final AnnotationModeListeners.EditingModeListener editingMode : editingModeListeners) {
            editingMode.onChangeAnnotationEditingMode(controller);
        }
    }


    /**
     * Runs on the main looper through mainHandler and iterates the change set as it stands at that
     * moment.
     */
    private void dispatchAnnotationRemoved(final Annotation annotation) {
        for (final AnnotationChangeTracker.ChangeListener updated : updatedListeners) {
            updated.onAnnotationRemoved(annotation);
        }
    }

    private void dispatchAnnotationUpdated(final Annotation annotation) {
        for (final AnnotationChangeTracker.ChangeListener updated : updatedListeners) {
            updated.onAnnotationUpdated(annotation);
        }
    }

    /**
     * Lets selection listeners veto a selection: it returns false at the first listener that
     * returns false, and later listeners are not asked. With listeners A, B and C where B returns
     * false, A and B are called, C is skipped and the result is false; an empty set yields true.
     */
    public boolean notifyPrepareAnnotationSelection(@NonNull AnnotationSelectionController settings,
                                                    @NonNull final Annotation annotation,
                                                    final boolean userInteractionEvent) {
        ThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        for (final AnnotationModeListeners.SelectedListener selected : selectedListeners) {
            if (!selected.onPrepareAnnotationSelection(settings, annotation, userInteractionEvent)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empties all six listener sets, then drops every pending message on the main handler, so
     * change events posted from background threads before this call are discarded rather than
     * delivered to listeners added afterwards.
     */
    public void removeAllListeners() {
        updatedListeners.clear();
        creationModeListeners.clear();
        creationModeSettingsListeners.clear();
        editingModeListeners.clear();
        selectedListeners.clear();
        deselectedListeners.clear();

        // Remove all callbacks and messages.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Unsubscribes from the previous document's provider only when the document actually changes;
     * passing the same document again skips that step. The new document's provider then gets the
     * subscription if change listeners exist, or an unsubscribe call if none do.
     */
    public void setDocument(@NonNull final PdfDocument newDocument) {
        if (this.document != null && this.document != newDocument) {
            this.document.getAnnotationProvider().removeOnAnnotationUpdatedListener(this);
        }
        this.document = newDocument;
        updateUpdatedListenerRegistration();
    }

    private void dispatchAnnotationCreated(final Annotation annotation) {
        for (final AnnotationChangeTracker.ChangeListener updated : updatedListeners) {
            updated.onAnnotationCreated(annotation);
        }
    }

    /**
     * Posted form of onAnnotationZOrderChanged; it forwards the page index and both lists
     * unchanged to each change listener.
     */
    private void dispatchAnnotationZOrderChanged(final int pageIndex, final List oldOrder, final List newOrder) {
        for (final AnnotationChangeTracker.ChangeListener listener : updatedListeners) {
            listener.onAnnotationZOrderChanged(pageIndex, oldOrder, newOrder);
        }
    }
}
