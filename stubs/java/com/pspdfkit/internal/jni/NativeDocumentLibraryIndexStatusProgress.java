// Stand-in for the PDF kit's native core (not available): a document's indexing state and progress in the full-text library.
package com.pspdfkit.internal.jni;

import androidx.annotation.NonNull;

public final class NativeDocumentLibraryIndexStatusProgress {

    @NonNull private final NativeDocumentLibraryIndexStatus indexStatus;
    private final float progress;

    public NativeDocumentLibraryIndexStatusProgress(@NonNull NativeDocumentLibraryIndexStatus indexStatus, float progress) {
        this.indexStatus = indexStatus;
        this.progress = progress;
    }

    @NonNull
    public NativeDocumentLibraryIndexStatus getIndexStatus() {
        return indexStatus;
    }

    public float getProgress() {
        return progress;
    }
}
