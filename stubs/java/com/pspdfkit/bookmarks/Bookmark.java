package com.pspdfkit.bookmarks;

import androidx.annotation.Nullable;

/*
 * Stand-in for a bookmark of the PDF kit's native document core (not available): it holds its
 * page, name and sort key in memory.
 */
public class Bookmark {

    private final int pageIndex;
    @Nullable private String name;
    private int sortKey;

    public Bookmark(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /** Null for a bookmark without a page; this one always has one. */
    @Nullable
    public Integer getPageIndex() {
        return pageIndex;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    public void setSortKey(int sortKey) {
        this.sortKey = sortKey;
    }
}
