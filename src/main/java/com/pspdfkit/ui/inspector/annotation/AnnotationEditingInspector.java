/*
 * Shows the property inspector for the annotation currently selected through a bound editing
 * controller. Binding stores the controller, builds an editing factory for it, registers with the
 * controller and listens for editing mode changes. A mode change, the binding and each inspector
 * preparation rebuild the views from the selected annotation, while exiting the mode or unbinding
 * closes the inspector. A touch outside the inspector cancels it.
 */
package com.pspdfkit.ui.inspector.annotation;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.R;
import com.pspdfkit.internal.AnnotationEditingInspectorFactory;
import com.pspdfkit.internal.AnnotationTypeUtils;
import com.pspdfkit.ui.inspector.PropertyInspector;
import com.pspdfkit.ui.inspector.PropertyInspectorHost;
import com.pspdfkit.ui.inspector.InspectorView;
import com.pspdfkit.ui.modes.listeners.AnnotationModeListeners.EditingModeListener;
import com.pspdfkit.ui.special_mode.controller.AnnotationModeController;

import java.util.List;

public class AnnotationEditingInspector extends AnnotationInspectorBase
        implements AnnotationEditingInspectorController {

  private final EditingModeListener editingModeListener =
      new EditingModeListener() {
        @Override
        public void onEnterAnnotationEditingMode(@NonNull AnnotationModeController annotationModeController) {}

        @Override
        public void onChangeAnnotationEditingMode(@NonNull AnnotationModeController annotationModeController) {
          updateInspectorViews();
        }

        @Override
        public void onExitAnnotationEditingMode(@NonNull AnnotationModeController annotationModeController) {
          closeInspector();
        }
      };

  @Nullable private AnnotationEditingInspectorFactory inspectorViewProvider;
  @Nullable private AnnotationModeController activeController;

  public AnnotationEditingInspector(
      @NonNull Context context, @NonNull PropertyInspectorHost propertyInspectorHost) {
    super(context, propertyInspectorHost);

    getPropertyInspector().setId(R.id.pspdf__annotation_editing_inspector);
    getPropertyInspector().setCancelOnTouchOutside(true);
  }

  private void updateInspectorViews() {
    // When the inspector is hidden, nothing is bound or no annotation is selected, the inspector
    // is closed instead of rebuilt.
    if (!isEnabled()
            || activeController == null
            || activeController.getCurrentlySelectedAnnotation() == null
            || inspectorViewProvider == null) {
      closeInspector();
      return;
    }

    // Every decoration is cleared before views are built, and this happens even when the resulting
    // list is empty and the inspector closes.
    getPropertyInspector().removeAllItemDecorations();

    final List<InspectorView> inspectorViews =
            inspectorViewProvider.createInspectorViews(activeController.getCurrentlySelectedAnnotation());

    // An annotation with no inspector views closes the inspector.
    if (inspectorViews.isEmpty()) {
      closeInspector();
      return;
    }

    getPropertyInspector().setInspectorViews(inspectorViews, false);
    // Titled after the selected annotation's type.
    getPropertyInspector().setTitle(
            AnnotationTypeUtils.getNameRes(
                    activeController.getCurrentlySelectedAnnotation().getType()));
  }

  /** Unbinds the current annotation editing controller. */
  @Override
  public void unbindController() {
    // inspectorViewProvider is dropped after unbinding, together with the controller it holds.
    if (this.activeController != null) {
      // Removing the listener and unbinding from the controller stop it from notifying this
      // inspector once it is released.
      this.activeController.getAnnotationManager().removeOnAnnotationEditingModeChangeListener(editingModeListener);
      this.activeController.unbindAnnotationInspectorController();
      this.activeController = null;
      this.inspectorViewProvider = null;
    }
    closeInspector();
  }

  /**
   * Binds the given annotation editing controller.
   *
   * @param annotationEditingController The annotation editing controller to bind.
   */
  @Override
  public void bindController(@NonNull AnnotationModeController annotationEditingController) {
    // Releases any earlier controller first, so only the new controller's listener stays
    // registered.
    unbindController();

    this.activeController = annotationEditingController;
    this.inspectorViewProvider = new AnnotationEditingInspectorFactory(annotationEditingController);
    this.activeController.bindAnnotationInspectorController(this);
    this.activeController.getAnnotationManager().addOnAnnotationEditingModeChangeListener(editingModeListener);

    // Builds views right away for the annotation already selected, before onControllerBound runs.
    updateInspectorViews();
    onControllerBound();
  }

  @Override
  public boolean hasAnnotationInspector() {
    // True only with a bound controller and factory, a selected annotation, and inspector views
    // available for it.
    return inspectorViewProvider != null
            && activeController != null
            && activeController.getCurrentlySelectedAnnotation() != null
            && inspectorViewProvider.hasInspectorViews(activeController.getCurrentlySelectedAnnotation());
  }

  @Override
  public void onPreparePropertyInspector(@NonNull PropertyInspector propertyInspector) {
    super.onPreparePropertyInspector(propertyInspector);
    // Rebuilds on preparation so the views match the current selection.
    updateInspectorViews();
  }

  @Override
  protected boolean hasBoundController() {
    return activeController != null;
  }

  @Nullable
  public AnnotationModeController getActiveController() {
    return activeController;
  }
}
