package com.pspdfkit.callbacks;

import androidx.annotation.NonNull;

import com.pspdfkit.ui.toolbar.textselection.TextSelectionToolbar;

/**
 * Callback fired after an item on the text selection toolbar has been selected.
 */
public interface ToolbarItemListener {

    /**
     * Called when item from {@link TextSelectionToolbar toolbar} has been selected.
     *
     * @param toolbar Toolbar where the selected item belongs to.
     */
    void onToolbarItemSelected(@NonNull TextSelectionToolbar toolbar);
}
