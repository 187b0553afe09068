package com.pspdfkit.ui.search;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.WindowInsetsCompat;

/*
 * Stand-in for the PDF kit's lazily inflated search view (part of its renderer UI, not rebuilt):
 * takes the window insets its listener hands on and lays out nothing.
 */
public class PdfSearchViewLazy extends FrameLayout {

    public PdfSearchViewLazy(@NonNull Context context) {
        super(context);
    }

    public void applyInsets(@NonNull View view, @NonNull WindowInsetsCompat insets) {
    }
}
