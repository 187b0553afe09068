// Stand-in for the PDF kit's native core (not available): a full-text library query; only its search string is kept.
package com.pspdfkit.internal.jni;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.datastructures.Range;

public final class NativeDocumentLibraryQuery {

    @NonNull private final String searchString;

    public NativeDocumentLibraryQuery(@NonNull String searchString, boolean searchAnnotations, boolean searchDocumentText, boolean matchCase,
            boolean matchWholeWord, int maxResults, int previewLength, int maxPageCount, int maxPreviewCount, boolean includeHighlights,
            @Nullable Range previewRange) {
        this.searchString = searchString;
    }

    @NonNull
    public String getSearchString() {
        return searchString;
    }
}
