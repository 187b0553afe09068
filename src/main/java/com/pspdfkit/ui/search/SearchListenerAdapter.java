package com.pspdfkit.ui.search;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.document.search.SearchResult;

import java.util.List;

/**
 * Search listener with empty default implementations.
 *
 */
public abstract class SearchListenerAdapter implements PdfSearchView.SearchListener {

    /**
     * Override only the callbacks you need; the others ignore their events.
     */
    @Override
    public void onSearchStarted(@NonNull String query) {
        // Do nothing by default.
    }

    @Override
    public void onMoreSearchResults(@NonNull List<SearchResult> results) {
        // Do nothing by default.
    }

    /**
     * Result may be null when the selection is cleared.
     */
    @Override
    public void onSearchResultSelected(@Nullable SearchResult result) {
        // Do nothing by default.
    }

    /**
     * Errors are dropped unless this is overridden.
     */
    @Override
    public void onSearchError(@NonNull Throwable error) {
        // Do nothing by default.
    }

    @Override
    public void onSearchCleared() {
        // Do nothing by default.
    }

    @Override
    public void onSearchCompleted() {
        // Do nothing by default.
    }
}
