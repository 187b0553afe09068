/*
 * Chooses which CreationToolbarGroups preset a creation toolbar shows and returns that shared list
 * itself rather than a copy.
 */
package com.pspdfkit.ui.toolbar.grouping;

import android.content.Context;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.util.List;

public class CreationToolbarProvider extends GroupedMenuLayout {
    public CreationToolbarProvider(@NonNull Context context) {
        super(context);
    }

    @Override // com.pspdfkit.ui.toolbar.grouping.GroupedMenuLayout
    public boolean isCreationLayout() {
        return true;
    }

    // Picks the preset grouping that fits the number of items the toolbar can show.
    @Override // com.pspdfkit.ui.toolbar.grouping.GroupedMenuLayout
    @NonNull
    public List<MenuGroup> buildGroups(@IntRange(from = 4) int availableItems, int maxItemsToShow) {
        if (availableItems == 4) {
            return CreationToolbarGroups.fourItemGroups;
        }
        if (availableItems == 5) {
            return CreationToolbarGroups.fiveItemGroups;
        }
        // Counts of 6 and 7 share the six-entry preset, just as 8 and 9 share the eight-entry one.
        if (availableItems >= 6 && availableItems < 8) {
            return CreationToolbarGroups.sixItemGroups;
        }
        if (availableItems >= 8 && availableItems < 10) {
            return CreationToolbarGroups.eightItemGroups;
        }
        // Reached only for counts below 4, which lie outside the annotated range, or of 10 and up.
        // These get one entry per tool unless the count is at least 10 and below maxItemsToShow.
        // So 12 with a max of 26 gives the ten-entry preset, while 30 gives allItemGroups.
        if (availableItems < 10 || availableItems >= maxItemsToShow) {
            return CreationToolbarGroups.allItemGroups;
        }
        return CreationToolbarGroups.tenItemGroups;
    }
}
