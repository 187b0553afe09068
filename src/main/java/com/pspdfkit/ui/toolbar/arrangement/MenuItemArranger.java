package com.pspdfkit.ui.toolbar.arrangement;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.pspdfkit.ui.toolbar.ContextualToolbarMenuItem;

import java.util.List;

/**
 * Rearranges contextual toolbar menu items to fit the number of slots the toolbar can show, which
 * is at least 4.
 */
public interface MenuItemArranger {

    /**
     * Arrange a set of menu items according to some specific needs.
     *
     * @param items A list of {@link ContextualToolbarMenuItem}.
     * @param maxItemCount The number of items the toolbar can show.
     * @return A modified list of {@link ContextualToolbarMenuItem}.
     */
    @NonNull
    List<ContextualToolbarMenuItem> arrangeMenuItems(@NonNull List<ContextualToolbarMenuItem> items, @IntRange(from = 4L) int maxItemCount);

    /**
     *
     * Returns whether this arranger is collapsible.
     *
     * @return <code>true</code> if this arranger is collapsible; <code>false</code> otherwise.
     */
    boolean isCollapsible();

}
