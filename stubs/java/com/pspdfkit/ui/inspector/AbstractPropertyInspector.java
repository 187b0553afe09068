package com.pspdfkit.ui.inspector;

import android.content.Context;

import androidx.annotation.NonNull;

/*
 * Stand-in for the base of the PDF kit's property inspectors (a panel of its renderer UI, not
 * rebuilt): it shows nothing; it only keeps whether it was asked to be shown.
 */
public abstract class AbstractPropertyInspector {

    private boolean inspectorVisible;

    public AbstractPropertyInspector(@NonNull Context context, @NonNull PropertyInspectorHost propertyInspectorHost) {
    }

    public void showInspector(boolean animate) {
        inspectorVisible = true;
    }

    public void hideInspector(boolean animate) {
        inspectorVisible = false;
    }

    public boolean isInspectorVisible() {
        return inspectorVisible;
    }
}
