/*
 * Holds one text selection toolbar entry: a fixed item id and title string resource plus a mutable
 * enabled flag that TextSelectionToolbar sets while building its menu.
 */
package com.pspdfkit.ui.toolbar.textselection;

import androidx.annotation.IdRes;
import androidx.annotation.StringRes;

public class TextSelectionMenuItem {
    @IdRes
    private final int itemId;
    /**
     * Items start enabled unless the three-argument constructor or setEnabled says otherwise.
     */
    private boolean enabled = true;
    @StringRes
    private final int titleResId;

    public TextSelectionMenuItem(@IdRes int itemId, @StringRes int titleResId) {
        this.itemId = itemId;
        this.titleResId = titleResId;
    }

    public int getItemId() {
        return this.itemId;
    }

    public int getTitleResId() {
        return this.titleResId;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public TextSelectionMenuItem(int itemId, int titleResId, boolean enabled) {
        this.itemId = itemId;
        this.titleResId = titleResId;
        this.enabled = enabled;
    }
}
