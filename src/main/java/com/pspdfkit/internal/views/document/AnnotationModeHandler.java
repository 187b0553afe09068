/*
 * Contract for entering annotation creation with a tool and a variant, and for leaving whichever
 * mode is active.
 */
package com.pspdfkit.internal.views.document;

import androidx.annotation.NonNull;

import com.pspdfkit.ui.special_mode.controller.AnnotationTool;
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant;

public interface AnnotationModeHandler {
    void enterAnnotationCreationMode(@NonNull AnnotationTool tool, @NonNull AnnotationToolVariant variant);

    void exitCurrentlyActiveMode();
}
