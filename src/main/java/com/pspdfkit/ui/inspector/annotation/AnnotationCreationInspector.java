/*
 * Shows the property inspector for the annotation tool that a bound creation controller has
 * active. bindController stores the controller, builds a factory for it, registers this object
 * with it and listens for creation mode changes. A mode change, the binding itself and each
 * inspector preparation rebuild the views for the current tool and variant, while leaving the mode
 * or unbinding closes the inspector. Rebuilding runs only while the inspector is visible, because
 * isEnabled reports visibility.
 */
package com.pspdfkit.ui.inspector.annotation;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.R;
import com.pspdfkit.internal.AnnotationCreationInspectorFactory;
import com.pspdfkit.internal.AnnotationTypeUtils;
import com.pspdfkit.internal.ui.inspector.InspectorItemDecoration;
import com.pspdfkit.ui.inspector.PropertyInspector;
import com.pspdfkit.ui.inspector.PropertyInspectorHost;
import com.pspdfkit.ui.inspector.InspectorView;
import com.pspdfkit.ui.modes.listeners.AnnotationModeListeners.CreationModeListener;
import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;
import com.pspdfkit.ui.special_mode.controller.AnnotationTool;

import java.util.List;

public class AnnotationCreationInspector extends AnnotationInspectorBase
        implements AnnotationCreationInspectorController {

    /**
     * Entering the mode needs no work because binding already refreshes the views; a change
     * rebuilds them and an exit closes the inspector.
     */
    private final CreationModeListener creationModeListener =
            new CreationModeListener() {
                @Override
                public void onEnterAnnotationCreationMode(@NonNull AnnotationCreationController annotationCreationController) {}

                @Override
                public void onChangeAnnotationCreationMode(@NonNull AnnotationCreationController annotationCreationController) {
                    updateInspectorViews();
                }

                @Override
                public void onExitAnnotationCreationMode(@NonNull AnnotationCreationController annotationCreationController) {
                    closeInspector();
                }
            };

    @Nullable private AnnotationCreationInspectorFactory inspectorViewProvider;
    @Nullable private AnnotationCreationController activeController;
    /**
     * Added on each update after any earlier copy is removed, and the editing inspector clears all
     * decorations.
     */
    @NonNull private final PropertyInspector.ItemDecoration inspectorDecoration;

    public AnnotationCreationInspector(@NonNull Context context, @NonNull PropertyInspectorHost host) {
        super(context, host);
        getPropertyInspector().setId(R.id.pspdf__annotation_creation_inspector);
        inspectorDecoration = new InspectorItemDecoration(context, null);
    }

    private void updateInspectorViews() {
        // Closes rather than keeping stale views when the inspector is hidden, nothing is bound,
        // or no tool or variant is active.
        if (!isEnabled()
                || activeController == null
                || activeController.getActiveAnnotationTool() == null
                || activeController.getActiveAnnotationToolVariant() == null
                || inspectorViewProvider == null) {
            closeInspector();
            return;
        }

        final List<InspectorView> inspectorViews =
                inspectorViewProvider.createInspectorViews(
                        activeController.getActiveAnnotationTool(),
                        activeController.getActiveAnnotationToolVariant());
        // A tool with no inspector views closes the inspector instead of showing an empty one.
        if (inspectorViews.isEmpty()) {
            closeInspector();
          return;
        }

        // Removing before adding keeps a single copy of the decoration however often this runs.
        getPropertyInspector().removeItemDecoration(inspectorDecoration);
        getPropertyInspector().addItemDecoration(inspectorDecoration);
        getPropertyInspector().setInspectorViews(inspectorViews, true);
        // The eraser takes its own title string; every other tool is titled by the name of the
        // annotation type it maps to.
        getPropertyInspector().setTitle(
                activeController.getActiveAnnotationTool() == AnnotationTool.ERASER
                    ? R.string.pspdf__annotation_type_eraser
                    : AnnotationTypeUtils.getNameRes(activeController.getActiveAnnotationTool().toAnnotationType()));
    }

    /**
     * Binds the given annotation creation controller.
     *
     * @param annotationCreationController The newly bound annotation creation controller.
     */
    @Override
    public void bindController(@NonNull AnnotationCreationController annotationCreationController) {
        // Unbinding first detaches the listener from any previous controller and closes the
        // inspector, so that controller stops notifying this one.
        unbindController();
        this.activeController = annotationCreationController;
        this.inspectorViewProvider = new AnnotationCreationInspectorFactory(annotationCreationController);
        this.activeController.bindAnnotationInspectorController(this);
        this.activeController.getAnnotationManager().addOnAnnotationCreationModeChangeListener(creationModeListener);

        // Builds views right away for the tool already active at bind time, before
        // onControllerBound runs.
        updateInspectorViews();

        onControllerBound();
    }

    @Override
    public boolean hasAnnotationInspector() {
        // True only when a factory and a controller are bound, a tool is active, and the factory
        // has views for that tool and its variant.
        return inspectorViewProvider != null
                && activeController != null
                && activeController.getActiveAnnotationTool() != null
                && inspectorViewProvider.hasInspectorViews(activeController.getActiveAnnotationTool(), activeController.getActiveAnnotationToolVariant());
    }

    /** If called the {@link AnnotationCreationInspectorController} needs to drop all references it holds. */
    @Override
    public void unbindController() {
        // Both branches clear the factory, and the inspector is closed even when nothing was
        // bound.
        if (this.activeController != null) {
            this.activeController.getAnnotationManager().removeOnAnnotationCreationModeChangeListener(creationModeListener);
            this.activeController.unbindAnnotationInspectorController();
            this.activeController = null;
            this.inspectorViewProvider = null;
        } else {
            this.inspectorViewProvider = null;
        }
        closeInspector();
    }

    @Override
    public void onPreparePropertyInspector(@NonNull PropertyInspector propertyInspector) {
        super.onPreparePropertyInspector(propertyInspector);
        // Rebuilds on preparation so the content matches the tool that is active at that moment.
        updateInspectorViews();
    }

    @Override
    protected boolean hasBoundController() {
        return activeController != null;
    }

    @Nullable
    public AnnotationCreationController getActiveController() {
        return activeController;
    }
}
