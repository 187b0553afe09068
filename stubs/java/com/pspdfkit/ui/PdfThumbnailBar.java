package com.pspdfkit.ui;

import android.content.Context;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

/*
 * Stand-in for the PDF kit's page thumbnail bar (part of its renderer UI, not rebuilt): takes the
 * window insets its listener hands on and renders no thumbnails.
 */
public class PdfThumbnailBar extends FrameLayout {

    public PdfThumbnailBar(@NonNull Context context) {
        super(context);
    }

    public void applyWindowInsets(@NonNull FrameLayout.LayoutParams layoutParams, @NonNull View view, @NonNull WindowInsets insets) {
    }
}
