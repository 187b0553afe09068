// Stand-in for the PDF kit's native core (not available): a search hit of the full-text library with its preview text; the stand-in library finds none.
package com.pspdfkit.internal.jni;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.datastructures.Range;

public final class NativeDocumentLibraryPreviewResult {

    @NonNull private final String uid;
    private final long pageIndex;
    @Nullable private final Range range;
    @Nullable private final String previewText;
    @Nullable private final Range rangeInPreviewText;

    public NativeDocumentLibraryPreviewResult(@NonNull String uid, long pageIndex, @Nullable Range range, @Nullable String previewText,
            @Nullable Range rangeInPreviewText) {
        this.uid = uid;
        this.pageIndex = pageIndex;
        this.range = range;
        this.previewText = previewText;
        this.rangeInPreviewText = rangeInPreviewText;
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    public long getPageIndex() {
        return pageIndex;
    }

    @Nullable
    public Range getRange() {
        return range;
    }

    @Nullable
    public String getPreviewText() {
        return previewText;
    }

    @Nullable
    public Range getRangeInPreviewText() {
        return rangeInPreviewText;
    }
}
