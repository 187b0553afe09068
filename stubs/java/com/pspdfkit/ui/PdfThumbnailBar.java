package com.pspdfkit.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.functions.Function;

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

    /** Turns a rendered thumbnail into its drawable; it is shown without fading in. */
    public static class BitmapToDrawableTransformer implements Function<Bitmap, Drawable> {

        @NonNull private final Resources resources;

        public BitmapToDrawableTransformer(@NonNull Resources resources, boolean isZoomedOut, long animationStartTime, @Nullable Drawable previousDrawable) {
            this.resources = resources;
        }

        @Override
        public Drawable apply(@NonNull Bitmap bitmap) {
            return new BitmapDrawable(resources, bitmap);
        }
    }
}
