/*
 * Connects a PdfFragment to the BookmarkProvider of the document it shows, and relays bookmark
 * events to one outside listener. It registers itself as a document listener on the fragment and
 * as a bookmark listener on the current document's provider. When the fragment loads another
 * document, onDocumentLoaded moves the provider registration to that document and pushes its
 * bookmark list. Edits go to the Bookmark objects or the provider, and each completed edit sends
 * an analytics event. Calls that need a document return early, false or an empty list while none
 * is known.
 */
package com.pspdfkit.ui.bookmarks;

import android.graphics.PointF;
import android.view.MotionEvent;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.bookmarks.BookmarkProvider;
import com.pspdfkit.bookmarks.Bookmark;
import com.pspdfkit.callbacks.DocumentListener;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.SaveOptions;
import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.internal.SharedServices;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.utils.PdfLog;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Collections;
import java.util.List;

/* Manages bookmarks on document level (delegated to {@link PdfFragment}) */

public class DocumentBookmarkManager implements BookmarkManager, DocumentListener, BookmarkProvider.BookmarkListener {

    /**
     * Only one outside listener is held, so a second addBookmarkListener call replaces the first.
     */
    @Nullable
    private BookmarkProvider.BookmarkListener listener;
    @NonNull
    private final PdfFragment fragment;
    /**
     * This is the document whose provider this manager is registered with; it stays null until a
     * document is present at construction or onDocumentLoaded runs.
     */
    @Nullable
    private PdfDocument document;

    public DocumentBookmarkManager(@NonNull PdfFragment pdfFragment) {
        fragment = pdfFragment;
        document = pdfFragment.getDocument();
        pdfFragment.addDocumentListener(this);
        // If the fragment has no document yet, provider registration waits for onDocumentLoaded.
        if (document != null) {
            document.getBookmarkProvider().addBookmarkListener(this);
        }
    }

    @Override
    public void addBookmarkListener(@NonNull BookmarkProvider.BookmarkListener listener) {
        Preconditions.requireArgumentNotNull(listener, "listener");
        this.listener = listener;
        if (document != null) {
            document.getBookmarkProvider().addBookmarkListener(this);
        }
        fragment.addDocumentListener(this);
    }

    @Override
    public List<Bookmark> getBookmarks() {
        if (document == null) {
            return Collections.emptyList();
        }
        return document.getBookmarkProvider().getBookmarks();
    }

    @Override
    public void removeBookmarkListener(@NonNull BookmarkProvider.BookmarkListener listener) {
        Preconditions.requireArgumentNotNull(listener, "listener");
        // The held listener is cleared whatever listener is passed in. Unregistering from the
        // fragment also means later document loads no longer reach this manager until
        // addBookmarkListener is called again.
        this.listener = null;
        if (document != null) {
            document.getBookmarkProvider().removeBookmarkListener(this);
        }
        fragment.removeDocumentListener(this);
    }

    @Override
    public void renameBookmark(@NonNull Bookmark bookmark, @Nullable String title) {
        bookmark.setName(title);
        SharedServices.getAnalytics().event("rename_bookmark").addBookmarkData(bookmark).send();
    }

    @Override
    public void sortBookmark(@NonNull Bookmark bookmark, int sortIndex) {
        bookmark.setSortKey(sortIndex);
        SharedServices.getAnalytics().event("sort_bookmark").addBookmarkData(bookmark).send();
    }

    @Override
    public void navigateToBookmark(@NonNull Bookmark bookmark) {
        Integer targetPage = bookmark.getPageIndex();
        // A bookmark without a page index cannot be navigated to, so nothing happens and no
        // analytics event is sent.
        if (targetPage == null) {
            return;
        }
        SharedServices.getAnalytics().event("tap_bookmark_in_bookmark_list").addBookmarkData(bookmark).send();
        fragment.beginNavigation();
        fragment.setPageIndex(targetPage, true);
        fragment.endNavigation();
    }

    @Override
    public boolean removeBookmark(@NonNull Bookmark bookmark) {
        // Short-circuit evaluation means that with no document the result is false and the
        // provider is never asked.
        boolean isRemoved = document != null && document.getBookmarkProvider().removeBookmark(bookmark);
        if (isRemoved) {
            SharedServices.getAnalytics().event("remove_bookmark").addBookmarkData(bookmark).send();
        }

        return isRemoved;
    }

    @Override
    public boolean canAddBookmarkAtCurrentPage() {
        // This reads the fragment's current document and page, not the stored field, so it can
        // answer before onDocumentLoaded has updated the field.
        PdfDocument document = fragment.getDocument();
        int pageIndex = fragment.getPageIndex();
        if (document == null || pageIndex < 0) {
            return false;
        }

        // A missing configuration is treated like one that allows multiple bookmarks per page.
        if (fragment.getConfiguration() == null || fragment.getConfiguration().isMultipleBookmarksPerPageEnabled()) {
            // If multiple bookmarks per page are enabled we don't have to search for existing bookmarks.
            return true;
        }

        // This is a linear scan. For example, if the current page is 3 and some bookmark has page
        // index 3, the result is false. Bookmarks with no page index never match.
        for (Bookmark bookmark : getBookmarks()) {
            if (bookmark.getPageIndex() != null && bookmark.getPageIndex() == pageIndex) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void addBookmarkAtCurrentPage() {
        final int pageIndex = fragment.getPageIndex();
        // This checks the stored document, unlike canAddBookmarkAtCurrentPage, so it does nothing
        // until this manager has a document.
        if (document == null || pageIndex < 0) {
            return;
        }
        Bookmark newBookmark = new Bookmark(pageIndex);
        // The add runs asynchronously, and the result is observed on the main thread. On success
        // the add is logged and the outside listener is told. On failure the error is only logged,
        // and the listener hears nothing.
        document.getBookmarkProvider().addBookmarkAsync(newBookmark)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> logAddBookmark(newBookmark),
                        throwable -> PdfLog.e("PSPDFKit.Bookmarks", throwable, "Adding bookmark failed."));
    }

    /**
     * This manager reacts only to onDocumentLoaded; the other DocumentListener callbacks do
     * nothing or return values that leave the event to others.
     */
    @Override
    public void onPageChanged(@NonNull PdfDocument document, @IntRange(from = 0) int pageIndex) {

    }

    @Override
    public boolean onPageClick(@NonNull PdfDocument document, @IntRange(from = 0) int pageIndex, @Nullable MotionEvent event, @Nullable PointF pagePosition, @Nullable Annotation clickedAnnotation) {
        return false;
    }

    @Override
    public void onBookmarkAdded(@NonNull Bookmark bookmark) {
        if (listener != null) {
            listener.onBookmarkAdded(bookmark);
        }
    }

    @Override
    public void onBookmarksChanged(@NonNull List<Bookmark> bookmarks) {
        if (listener != null) {
            listener.onBookmarksChanged(bookmarks);
        }
    }

    @UiThread
    @Override
    public void onDocumentLoaded(@NonNull PdfDocument document) {
        // Unregistering from the old document's provider keeps its bookmark events from reaching
        // the listener after the switch.
        if (this.document != null) {
            this.document.getBookmarkProvider().removeBookmarkListener(this);
        }
        document.getBookmarkProvider().addBookmarkListener(this);
        this.document = document;
        // The full list of the new document is sent right away, so the listener shows its
        // bookmarks without waiting for a change.
        onBookmarksChanged(getBookmarks());
    }

    @Override
    public void onDocumentLoadFailed(@NonNull Throwable exception) {

    }

    @Override
    public boolean onDocumentSave(@NonNull PdfDocument document, @NonNull SaveOptions options) {
        return true;
    }

    @Override
    public void onDocumentSaved(@NonNull PdfDocument document) {

    }

    @Override
    public void onDocumentSaveFailed(@NonNull PdfDocument document, @NonNull Throwable exception) {

    }

    @Override
    public void onDocumentSaveCancelled(PdfDocument document) {

    }

    @Override
    public void onPageUpdated(@NonNull PdfDocument document, @IntRange(from = 0) int pageIndex) {

    }

    @Override
    public void onDocumentZoomed(@NonNull PdfDocument document, @IntRange(from = 0) int pageIndex, float scale) {

    }

    @Override
    public boolean onDocumentClick() {
        return false;
    }

    /**
     * Logs an addition of new document bookmark.
     */
    private void logAddBookmark(Bookmark bookmark) throws Exception {
        SharedServices.getAnalytics().event("add_bookmark").addBookmarkData(bookmark).send();
        // The outside listener is told only after the asynchronous add has completed.
        onBookmarkAdded(bookmark);
    }

}
