package com.pspdfkit.ui.inspector;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * This interface should be implemented by views that can be shown in the property inspector. A {@link
 * com.pspdfkit.ui.inspector.PropertyInspector} can be configured with a set of
 * InspectorView objects.
 */
public interface InspectorView {

    /**
     * Gives access to this view's {@link View} representation.
     */
    @NonNull
    View getView();

    /**
     * Called to pass the view the current property inspector controller so it can communicate with the inspector.
     *
     * @param propertyInspectorController The current property inspector controller for this view.
     */
    void bindController(@NonNull PropertyInspectorController propertyInspectorController);

    /**
     * This is called if our {@link com.pspdfkit.ui.inspector.PropertyInspector} is opened and visible.
     */
    void onInspectorShown();

    /**
     * This is called when our {@link com.pspdfkit.ui.inspector.PropertyInspector} is hidden.
     */
    void onInspectorHidden();

    /**
     * This method is called to give the view a chance to prevent {@link android.os.Bundle} state restoration.
     *
     * @return true if the view's state should be restored or false otherwise.
     */
    boolean isViewStateRestorationEnabled();

    /**
     * This is called to reset this view's bound controller.
     */
    void unbindController();

    /**
     * This is called to query the currently suggested height of this view.
     */
    int getSuggestedHeight();

    /**
     * Returns the minimum height of the property inspector for this view.
     */
    int getPropertyInspectorMinHeight();

    /**
     * Returns the maximum height of the property inspector for this view.
     */
    int getPropertyInspectorMaxHeight();
}
