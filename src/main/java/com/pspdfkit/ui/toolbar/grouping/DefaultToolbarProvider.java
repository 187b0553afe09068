/*
 * Chooses a DocumentEditingPresets list for the toolbar by available item count and returns the
 * shared preset object.
 */
package com.pspdfkit.ui.toolbar.grouping;

import android.content.Context;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class DefaultToolbarProvider extends GroupedMenuLayout {
    public DefaultToolbarProvider(@NonNull Context context) {
        super(context);
    }

    // Picks the preset grouping that fits the number of items the toolbar can show.
    @Override // com.pspdfkit.ui.toolbar.grouping.GroupedMenuLayout
    @NonNull
    public List<MenuGroup> buildGroups(@IntRange(from = 4) int availableItems, int maxItemsToShow) {
        // Counts under 4 get a new empty list; a negative count makes the ArrayList constructor
        // throw IllegalArgumentException.
        if (availableItems < 4) {
            return new ArrayList(availableItems);
        }
        // 4 and 5 map to primary and secondary. From 6 up to below maxItemsToShow gives tertiary,
        // and anything at or above it gives compact.
        return availableItems == 4 ? DocumentEditingPresets.primaryGroups : availableItems == 5 ? DocumentEditingPresets.secondaryGroups : (availableItems < 6 || availableItems >= maxItemsToShow) ? DocumentEditingPresets.compactGroups : DocumentEditingPresets.tertiaryGroups;
    }
}
