package com.pspdfkit.configuration.rendering;

import androidx.annotation.ColorInt;

/**
 * The options a page is rendered with: the colour of the page background and whether the page's
 * colours are inverted.
 */
public class PdfRenderOptions {

    @ColorInt public final int backgroundColor;
    public final boolean invertColors;

    public PdfRenderOptions(@ColorInt int backgroundColor, boolean invertColors) {
        this.backgroundColor = backgroundColor;
        this.invertColors = invertColors;
    }
}
