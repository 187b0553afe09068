package com.pspdfkit.datastructures;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Text selected on a page: the text and the areas (PDF coordinates) it covers.
 */
public final class TextSelection {

    @NonNull public final String text;
    public final int pageIndex;
    @NonNull public final List<RectF> textRects;

    public TextSelection(int pageIndex, @NonNull List<RectF> textRects, @NonNull String text) {
        this.pageIndex = pageIndex;
        this.textRects = Collections.unmodifiableList(new ArrayList<>(textRects));
        this.text = text;
    }
}
