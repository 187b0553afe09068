package com.pspdfkit.ui.search;

import android.view.View;

import i.h.m.r0;
import i.h.m.z;

/**
 * Insets listener for the {@link PdfSearchViewLazy}.
 *
 */
public final class SearchViewInsetsListener implements z {

    public final PdfSearchViewLazy searchView;

    /**
     * Holds the lazy search view so insets can be forwarded to it once attached.
     */
    public SearchViewInsetsListener(final PdfSearchViewLazy searchView) {
        this.searchView = searchView;
    }

    @Override
    public final r0 a(View view, r0 insets) {
        // Insets are handed to the view and then returned unchanged, so they are not consumed
        // here.
        searchView.applyInsets(view, insets);
        return insets;
    }

}
