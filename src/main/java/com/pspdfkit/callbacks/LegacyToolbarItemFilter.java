package com.pspdfkit.callbacks;

import androidx.annotation.NonNull;

import com.pspdfkit.ui.toolbar.textselection.TextSelectionToolbar;

/**
 * Filter deciding whether a toolbar item should be selected.
 */
@Deprecated
interface LegacyToolbarItemFilter {

    /**
     * Called for an item from the {@link TextSelectionToolbar toolbar}.
     *
     * @return Whether the item should be selected.
     */
    boolean shouldSelectToolbarItem(@NonNull TextSelectionToolbar toolbar);
}
