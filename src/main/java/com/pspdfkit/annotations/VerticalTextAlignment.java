package com.pspdfkit.annotations;

/**
 * Vertical placement of an annotation's text; stored by ordinal.
 */
public enum VerticalTextAlignment {
    TOP,
    CENTER,
    BOTTOM
}
