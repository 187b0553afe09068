package com.pspdfkit.document.library;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.datastructures.Range;

import java.util.Objects;

/**
 * One hit of a library search: the document (uid) and page, where the hit is in the page text, and the preview
 * text with the hit's place in it.
 */
public final class LibraryEntry {

    @NonNull private final String uid;
    private final int pageIndex;
    @Nullable private final Range range;
    @Nullable private final String previewText;
    @Nullable private final Range rangeInPreviewText;

    LibraryEntry(@NonNull String uid, int pageIndex, @Nullable Range range, @Nullable String previewText,
            @Nullable Range rangeInPreviewText) {
        this.uid = uid;
        this.pageIndex = pageIndex;
        this.range = range;
        this.previewText = previewText;
        this.rangeInPreviewText = rangeInPreviewText;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LibraryEntry)) {
            return false;
        }
        LibraryEntry that = (LibraryEntry) o;
        return pageIndex == that.pageIndex && uid.equals(that.uid) && Objects.equals(range, that.range)
                && Objects.equals(previewText, that.previewText) && Objects.equals(rangeInPreviewText, that.rangeInPreviewText);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid, pageIndex, range, previewText, rangeInPreviewText);
    }
}
