package com.pspdfkit.internal;

import android.content.Context;

import androidx.annotation.NonNull;

/*
 * Stand-in for the PDF kit's toolbar item measures (part of its renderer UI, the ContextualToolbar,
 * which is not rebuilt): no item is laid out, so its paddings are zero.
 */
public final class ToolbarItemDimensions {

    public ToolbarItemDimensions(@NonNull Context context) {
    }

    public int getItemHorizontalPadding() {
        return 0;
    }

    public int getItemVerticalPadding() {
        return 0;
    }
}
