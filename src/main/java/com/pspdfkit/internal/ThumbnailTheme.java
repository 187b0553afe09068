package com.pspdfkit.internal;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.pspdfkit.R;

/**
 * Colours and size of page thumbnails. The fields are changed in place by the thumbnail adapter's
 * setters; the defaults come from the kit's resources.
 */
public class ThumbnailTheme {

    @ColorInt public int selectedColor;
    @ColorInt public int normalColor;
    public int thumbnailWidth;
    public int thumbnailHeight;

    public ThumbnailTheme(@NonNull Context context) {
        selectedColor = ContextCompat.getColor(context, R.color.pspdf__thumbnail_selected_color);
        normalColor = ContextCompat.getColor(context, R.color.pspdf__thumbnail_normal_color);
        thumbnailWidth = context.getResources().getDimensionPixelSize(R.dimen.pspdf__thumbnail_width);
        thumbnailHeight = context.getResources().getDimensionPixelSize(R.dimen.pspdf__thumbnail_height);
    }
}
