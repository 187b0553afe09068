package com.pspdfkit.ui.bookmarks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.bookmarks.BookmarkProvider;
import com.pspdfkit.bookmarks.Bookmark;

import java.util.List;

/*
 * This interface allows controlling the bookmarks of the document shown in the PDF viewer.
 *
 * @see BookmarkProvider.BookmarkListener
 */



public interface BookmarkManager {


    /**
     * Adds bookmark change listener to observe changes in bookmarks.
     *
     * @param listener Listener to receive bookmark change events
     */
    void addBookmarkListener(@NonNull BookmarkProvider.BookmarkListener listener);

    /**
     * Retrieves the list of bookmark objects.
     *
     * @return List of bookmark objects.
     */
    List<Bookmark> getBookmarks();

    /**
     * Removes modification listener from bookmarks.
     *
     * @param listener Listener to remove from active listeners list.
     */
    void removeBookmarkListener(@NonNull BookmarkProvider.BookmarkListener listener);

    /**
     * Renames single bookmark.
     *
     * @param bookmark Bookmark to rename.
     * @param title    New bookmark title.
     */
    void renameBookmark(@NonNull Bookmark bookmark, @Nullable String title);

    /**
     * Changes sort index of the bookmark.
     *
     * @param bookmark  Bookmark to change sort index.
     * @param sortIndex New index for this bookmark.
     */
    void sortBookmark(@NonNull Bookmark bookmark, int sortIndex);

    /**
     * Navigates to the bookmark target.
     *
     * @param bookmark Bookmark to navigate.
     */
    void navigateToBookmark(@NonNull Bookmark bookmark);

    /**
     * Removes bookmark from the document.
     *
     * @param bookmark Bookmark to remove.
     */
    boolean removeBookmark(@NonNull Bookmark bookmark);

    /**
     * @return true if the current displayed page is valid and a new bookmark can be added at this page.
     */
    boolean canAddBookmarkAtCurrentPage();

    /**
     * Adds new bookmark at current displayed page.
     */
    void addBookmarkAtCurrentPage();

}
