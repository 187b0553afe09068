package com.pspdfkit.bookmarks;

import androidx.annotation.NonNull;

import io.reactivex.Completable;

import java.util.Collections;
import java.util.List;

/*
 * Stand-in for the bookmark store of the PDF kit's native document core (not available): only the
 * listener type the bookmark manager names; no bookmarks are kept.
 */
public interface BookmarkProvider {

    default void addBookmarkListener(@NonNull BookmarkListener listener) {
    }

    default void removeBookmarkListener(@NonNull BookmarkListener listener) {
    }

    @NonNull
    default List<Bookmark> getBookmarks() {
        return Collections.emptyList();
    }

    /** Nothing is kept, so there is nothing to remove. */
    default boolean removeBookmark(@NonNull Bookmark bookmark) {
        return false;
    }

    /** Completes at once; the bookmark is not kept. */
    @NonNull
    default Completable addBookmarkAsync(@NonNull Bookmark bookmark) {
        return Completable.complete();
    }

    interface BookmarkListener {

        void onBookmarkAdded(@NonNull Bookmark bookmark);

        void onBookmarksChanged(@NonNull List<Bookmark> bookmarks);
    }
}
