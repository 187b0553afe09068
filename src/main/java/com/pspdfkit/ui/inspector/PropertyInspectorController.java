package com.pspdfkit.ui.inspector;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * This interface abstracts away the functionality that is required from a property inspector in order for an {@link
 * InspectorView} to be able to do its job.
 */
public interface PropertyInspectorController {

    /**
     * Changes the current visibility of the detail view.
     */
    void setDetailViewVisible(boolean visible);

    /** Adds an {@link InspectorView}. */
    void addInspectorView(@NonNull InspectorView inspectorView);

    /**
     * Changes the visible detail view of the inspector to the passed {@code detailView}.
     *
     * @param detailView The {@link View} that should be drawn in the detail view area of the inspector.
     */
    void showDetailView(@NonNull View detailView, @Nullable String title, boolean allowFullscreen);

    /**
     * Returns the currently visible {@link View} inside the detail view container.
     */
    @Nullable
    View getVisibleDetailView();
}
