// Stand-in for the PDF kit's renderer UI: the inspector view factory of annotation creation tools; makes no views.
package com.pspdfkit.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.ui.inspector.InspectorView;
import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;
import com.pspdfkit.ui.special_mode.controller.AnnotationTool;
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant;

import java.util.Collections;
import java.util.List;

public class AnnotationCreationInspectorFactory {

    public AnnotationCreationInspectorFactory(@NonNull AnnotationCreationController controller) {
    }

    @NonNull
    public List<InspectorView> createInspectorViews(@NonNull AnnotationTool tool, @Nullable AnnotationToolVariant variant) {
        return Collections.emptyList();
    }

    public boolean hasInspectorViews(@NonNull AnnotationTool tool, @Nullable AnnotationToolVariant variant) {
        return false;
    }
}
