package com.pspdfkit.document.library;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.Set;

/**
 * Receives notifications about library changes, grouped by SDK type and keyed by item identifier;
 * implementations must accept non-null maps for both callbacks.
 */
public interface LibraryListener {

    /**
     * Called when new items are added to the library.
     *
     * @param sdkType type of the items that were added.
     * @param newItems mapping of item identifiers to their library entries.
     */
    void onItemsAdded(@NonNull String sdkType, @NonNull Map<String, Set<LibraryEntry>> newItems);

    /**
     * Called when pages of an item are added or changed.
     *
     * @param sdkType type of the item to which the changed pages belong.
     * @param changedPages mapping of item identifiers to the pages that were changed.
     */
    void onPagesChanged(@NonNull String sdkType, @NonNull Map<String, Set<Integer>> changedPages);
}
