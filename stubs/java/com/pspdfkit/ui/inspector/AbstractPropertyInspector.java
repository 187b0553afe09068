package com.pspdfkit.ui.inspector;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

/*
 * Stand-in for the base of the PDF kit's property inspectors (a panel of its renderer UI, not
 * rebuilt): it shows nothing; it only keeps whether it was asked to be shown.
 */
public abstract class AbstractPropertyInspector {

    private boolean inspectorVisible;
    @NonNull private final PropertyInspector propertyInspector = new PropertyInspector();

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

    public boolean isVisible() {
        return inspectorVisible;
    }

    /** The panel the inspector fills; it shows nothing. */
    @NonNull
    public PropertyInspector getPropertyInspector() {
        return propertyInspector;
    }

    public void closeInspector() {
        hideInspector(true);
    }

    public abstract boolean hasAnnotationInspector();

    protected abstract boolean hasBoundController();

    protected void onControllerBound() {
    }

    public void onPreparePropertyInspector(@NonNull PropertyInspector propertyInspector) {
    }

    /** Keeps no state, so nothing is saved or restored. */
    public void onSaveInstanceState(@NonNull Bundle outState) {
    }

    public void onRestoreInstanceState(@NonNull Bundle savedState) {
    }
}
