package com.pspdfkit.ui;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

/*
 * Stand-in for the PDF kit's page thumbnail grid (part of its renderer UI, not rebuilt): only the
 * type its mode controller hands out; it renders no thumbnails.
 */
public class PdfThumbnailGrid extends FrameLayout {

    public PdfThumbnailGrid(@NonNull Context context) {
        super(context);
    }
}
