package com.pspdfkit.bookmarks;

/*
 * Stand-in for the bookmark store of the PDF kit's native document core (not available): only the
 * listener type the bookmark manager names; no bookmarks are kept.
 */
public interface BookmarkProvider {

    interface BookmarkListener {
    }
}
