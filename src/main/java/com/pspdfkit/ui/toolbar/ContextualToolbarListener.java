package com.pspdfkit.ui.toolbar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Use this listener to get notified about events regarding the {@link ContextualToolbar}.
 */
public interface ContextualToolbarListener {
    /**
     * Notification that system bars visibility has changed.
     */
    void onSystemUiVisibilityChanged(boolean visible);

    /**
     * Called when the given contextual toolbar becomes shown.
     */
    void onContextualToolbarShown(@NonNull ContextualToolbar contextualToolbar);

    /**
     * Called when the visibility of the given contextual toolbar changes; visible tells whether it
     * is now visible.
     */
    void onContextualToolbarVisibilityChanged(@NonNull ContextualToolbar contextualToolbar, boolean visible);

    /**
     * Called when the contextual toolbar gets hidden; no toolbar instance is passed.
     */
    void onContextualToolbarHidden();

    /**
     * Called when the contextual toolbar is dismissed; no toolbar instance is passed.
     */
    void onContextualToolbarDismissed();

    /**
     * Called when the position of the contextual toolbar has changed.
     *
     * @param contextualToolbar the contextual toolbar whose position has changed.
     * @param oldPosition the old position of the contextual bar.
     * @param newPosition the new position of the contextual bar.
     */
    void onContextualToolbarPositionChanged(@NonNull ContextualToolbar contextualToolbar, @Nullable ToolbarCoordinatorLayout.LayoutParams.Position oldPosition, @NonNull ToolbarCoordinatorLayout.LayoutParams.Position newPosition);
}
