package com.pspdfkit.ui.toolbar;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

/*
 * Stand-in for the submenu view of the PDF kit's contextual toolbar (the kit's renderer UI, not
 * rebuilt): only the view its animator moves; it shows nothing.
 */
public class ContextualToolbarSubMenu extends FrameLayout {

    public ContextualToolbarSubMenu(@NonNull Context context) {
        super(context);
    }
}
