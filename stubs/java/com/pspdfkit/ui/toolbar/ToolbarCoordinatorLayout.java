package com.pspdfkit.ui.toolbar;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

/*
 * Stand-in for the layout that holds the PDF kit's contextual toolbars (the kit's renderer UI, not
 * rebuilt): only the position type its listeners name; it lays out nothing.
 */
public class ToolbarCoordinatorLayout extends FrameLayout {

    public ToolbarCoordinatorLayout(@NonNull Context context) {
        super(context);
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {

        /** Where a contextual toolbar is docked. */
        public enum Position {
            TOP,
            LEFT,
            RIGHT
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
