/*
 * Chooses which EditingToolbarGroups preset an annotation editing toolbar shows from the available
 * item count alone; maxItemsToShow plays no part.
 */
package com.pspdfkit.ui.toolbar.grouping;

import android.content.Context;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.util.List;

public class EditingToolbarProvider extends GroupedMenuLayout {
    public EditingToolbarProvider(@NonNull Context context) {
        super(context);
    }

    // Picks the preset grouping that fits the number of items the toolbar can show.
    @Override // com.pspdfkit.ui.toolbar.grouping.GroupedMenuLayout
    @NonNull
    public List<MenuGroup> buildGroups(@IntRange(from = 4) int availableItems, int maxItemsToShow) {
        // 4, 5 and 6 each map to their own preset, and 7 and 8 share the seven-entry list. A count
        // of 9 or more, or any count under 4, falls through to the eleven-entry nineItemGroups.
        return availableItems == 4 ? EditingToolbarGroups.fourItemGroups : availableItems == 5 ? EditingToolbarGroups.fiveItemGroups : availableItems == 6 ? EditingToolbarGroups.sixItemGroups : availableItems >= 7 && availableItems < 9 ? EditingToolbarGroups.sevenItemGroups : EditingToolbarGroups.nineItemGroups;
    }
}
