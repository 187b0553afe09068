package com.pspdfkit.document.search;

import android.graphics.RectF;

import java.util.List;

/*
 * Stand-in for the text block of a hit of the PDF kit's native full-text search (its native core is
 * not available): only the page rectangles the search highlighter reads.
 */
public class TextBlock {
    public final List<RectF> pageRects;

    public TextBlock(List<RectF> pageRects) {
        this.pageRects = pageRects;
    }
}
