package com.pspdfkit.ui.search;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.document.search.SearchResult;

import java.util.List;

/*
 * Stand-in for the PDF kit's search view (part of its renderer UI, not rebuilt): only the listener
 * type the kit's own adapter implements; nothing searches or calls it.
 */
public interface PdfSearchView {

    interface SearchListener {
        void onSearchStarted(@NonNull String query);

        void onMoreSearchResults(@NonNull List<SearchResult> results);

        void onSearchResultSelected(@Nullable SearchResult result);

        void onSearchError(@NonNull Throwable error);

        void onSearchCleared();

        void onSearchCompleted();
    }
}
