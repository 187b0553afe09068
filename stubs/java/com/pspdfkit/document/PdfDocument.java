package com.pspdfkit.document;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.bookmarks.BookmarkProvider;
import com.pspdfkit.internal.NativeFormDocument;
import com.pspdfkit.internal.jni.NativeDocument;
import com.pspdfkit.utils.Size;

import java.io.IOException;

/*
 * Stand-in for the PDF kit's document (its native core and renderer are not available): the
 * kit's own code takes it for its native-backed document (forms, annotations, schedulers, page labels).
 */
public class PdfDocument extends NativeFormDocument {

    @NonNull private final BookmarkProvider bookmarkProvider = new BookmarkProvider() {
    };

    PdfDocument(@NonNull NativeDocument nativeDocument) {
        super(nativeDocument);
    }

    /** The page's label, or its number when substituteWithPlainLabel and it has none; null otherwise. */
    @Nullable
    public String getPageLabel(int pageIndex, boolean substituteWithPlainLabel) {
        try {
            return getNativeDocument().getPageLabel(pageIndex, substituteWithPlainLabel);
        } catch (IOException e) {
            throw new IllegalStateException("The document can't be read.", e);
        }
    }

    /** The document's bookmarks: the native bookmark store is not available, so none are kept. */
    @NonNull
    public BookmarkProvider getBookmarkProvider() {
        return bookmarkProvider;
    }

    public int getPageCount() {
        return getNativeDocument().getPageCount();
    }

    @NonNull
    public Size getPageSize(int pageIndex) {
        return getNativeDocument().getPageSize(pageIndex);
    }

    /** A document read right to left is bound on its right edge. */
    @NonNull
    public PageBinding getPageBinding() {
        return getNativeDocument().isRightToLeft() ? PageBinding.RIGHT_EDGE : PageBinding.LEFT_EDGE;
    }
}
