package com.pspdfkit.internal;

import android.content.Context;
import android.graphics.Color;

/*
 * Stand-in for the PDF kit renderer's search highlight style (the renderer is not rebuilt): only the
 * values the search highlighter and its drawables read and set, with plain defaults; no theme is read.
 */
public class SearchHighlightStyle {
    public int fillColor = Color.YELLOW;
    public int strokeColor = Color.BLACK;
    public int strokeWidth;
    public int textPadding;
    public int annotationPadding;
    public int animationLength;
    public float heightRatio = 1f;
    public int minCornerRadius;
    public int maxCornerRadius;

    public SearchHighlightStyle(Context context) {
    }
}
