/*
 * Holds a page index and the text rectangles on that page; the list is copied when the range is
 * built and again on each get, so neither the caller's list nor a returned list alters the stored
 * one.
 */
package com.pspdfkit.datastructures;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Text on a page, known by the areas (PDF coordinates) it covers.
 */
public final class TextRange {

    private final int pageIndex;
    @NonNull private final List<RectF> textRects;

    public TextRange(int pageIndex, @NonNull List<RectF> textRects) {
        this.pageIndex = pageIndex;
        this.textRects = new ArrayList<>(textRects);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    @NonNull
    public List<RectF> getTextRects() {
        return new ArrayList<>(textRects);
    }
}
