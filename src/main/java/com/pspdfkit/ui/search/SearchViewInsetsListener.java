/*
 * Hands each window insets dispatch to the held PdfSearchViewLazy through applyInsets, then
 * returns the same insets object unchanged.
 */
package com.pspdfkit.ui.search;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Insets listener for the {@link PdfSearchViewLazy}.
 *
 */
public final class SearchViewInsetsListener implements OnApplyWindowInsetsListener {

    public final PdfSearchViewLazy searchView;

    public SearchViewInsetsListener(final PdfSearchViewLazy searchView) {
        this.searchView = searchView;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        searchView.applyInsets(view, insets);
        // Nothing is consumed here; the search view only reads the insets.
        return insets;
    }

}
