/*
 * Passes window insets to a PdfThumbnailBar together with the layout params given at construction,
 * and hands the same insets object back to the caller.
 */
package com.pspdfkit.ui;

import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public final class ThumbnailBarInsetsListener implements View.OnApplyWindowInsetsListener {

    public final PdfThumbnailBar thumbnailBar;
    public final FrameLayout.LayoutParams layoutParams;

    public ThumbnailBarInsetsListener(
            PdfThumbnailBar thumbnailBar,
            FrameLayout.LayoutParams layoutParams
    ) {
        this.thumbnailBar = thumbnailBar;
        this.layoutParams = layoutParams;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        thumbnailBar.applyWindowInsets(layoutParams, view, windowInsets);
        // The received insets object is returned as is rather than a consumed copy.
        return windowInsets;
    }

}
