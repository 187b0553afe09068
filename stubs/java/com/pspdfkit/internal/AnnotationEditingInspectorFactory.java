// Stand-in for the PDF kit's renderer UI: the inspector view factory of selected annotations; makes no views.
package com.pspdfkit.internal;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.ui.inspector.InspectorView;
import com.pspdfkit.ui.special_mode.controller.AnnotationModeController;

import java.util.Collections;
import java.util.List;

public class AnnotationEditingInspectorFactory {

    public AnnotationEditingInspectorFactory(@NonNull AnnotationModeController controller) {
    }

    @NonNull
    public List<InspectorView> createInspectorViews(@NonNull Annotation annotation) {
        return Collections.emptyList();
    }

    public boolean hasInspectorViews(@NonNull Annotation annotation) {
        return false;
    }
}
