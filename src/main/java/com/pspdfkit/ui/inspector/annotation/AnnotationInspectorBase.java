/*
 * Maps the annotation inspector state calls onto the inspector's visibility: being enabled means
 * being visible, setEnabled shows it and setSelected hides it. setVisible hides a visible
 * inspector or shows a hidden one, and passes the flag through in both cases.
 */
package com.pspdfkit.ui.inspector.annotation;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.SharedServices;
import com.pspdfkit.ui.inspector.AbstractPropertyInspector;
import com.pspdfkit.ui.inspector.PropertyInspectorHost;
import com.pspdfkit.ui.special_mode.controller.AnnotationInspectorState;

abstract class AnnotationInspectorBase extends AbstractPropertyInspector implements AnnotationInspectorState {

    public AnnotationInspectorBase(@NonNull Context context, @NonNull PropertyInspectorHost propertyInspectorHost) {
        super(context, propertyInspectorHost);
    }

    @Override
    public void setEnabled(boolean enabled) {
        showInspector(enabled);
    }

    @Override
    public boolean isEnabled() {
        return isInspectorVisible();
    }

    @Override
    public void setVisible(boolean visible) {
        if (isInspectorVisible()) {
            hideInspector(visible);
        } else {
            showInspector(visible);
            // Sent only from the branch that calls showInspector.
            SharedServices.getAnalytics().event("show_annotation_inspector").send();
        }
    }

    @Override
    public void setSelected(boolean selected) {
        hideInspector(selected);
    }

}
