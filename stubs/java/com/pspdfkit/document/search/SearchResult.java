package com.pspdfkit.document.search;

import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;

/*
 * Stand-in for a hit of the PDF kit's native full-text search (its native core is not available):
 * only the type the search listeners name and the fields the search highlighter reads (the hit's
 * page, its text block's rectangles, the annotation it was found in); no search runs.
 */
public class SearchResult {
    public final int pageIndex;
    public final TextBlock textBlock;
    @Nullable public final Annotation annotation;

    public SearchResult(int pageIndex, TextBlock textBlock, @Nullable Annotation annotation) {
        this.pageIndex = pageIndex;
        this.textBlock = textBlock;
        this.annotation = annotation;
    }
}
