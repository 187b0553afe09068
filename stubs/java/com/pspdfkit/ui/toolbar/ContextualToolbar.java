package com.pspdfkit.ui.toolbar;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

/*
 * Stand-in for the PDF kit's contextual toolbar (a view of the kit's renderer UI, not rebuilt):
 * only the type its listeners name; it shows nothing.
 */
public class ContextualToolbar extends FrameLayout {

    public ContextualToolbar(@NonNull Context context) {
        super(context);
    }
}
