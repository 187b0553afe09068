package com.pspdfkit.document.p;

/**
 * Container class for the progress of downloading a file.
 */
public final class DownloadProgress {
    /** Bytes received so far. */
    public final long bytesReceived;
    /** Total size in bytes. If unknown, will be -1. */
    public final long totalBytes;

    /**
     * Values are stored unchecked; a totalBytes of -1 marks an unknown size, and any negative
     * total is treated as unknown by the dialog.
     */
    DownloadProgress(final long bytesReceived, final long totalBytes) {
        this.bytesReceived = bytesReceived;
        this.totalBytes = totalBytes;
    }
}
