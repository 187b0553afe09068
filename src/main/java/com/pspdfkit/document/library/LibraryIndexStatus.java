package com.pspdfkit.document.library;

import androidx.annotation.NonNull;

/**
 * The indexing status of a document in the library, with the progress of its indexing.
 */
public final class LibraryIndexStatus {

    /** The states of a document in the library, in the order of the native library's states. */
    public enum Status {
        NOT_INDEXED,
        QUEUED,
        INDEXING,
        INDEXED
    }

    @NonNull private final Status status;
    private final float progress;

    LibraryIndexStatus(@NonNull Status status, float progress) {
        this.status = status;
        this.progress = progress;
    }
}
