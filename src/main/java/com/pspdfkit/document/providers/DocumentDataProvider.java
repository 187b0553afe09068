package com.pspdfkit.document.providers;

import androidx.annotation.NonNull;

/**
 * A document's bytes from a source the app supplies.
 */
public interface DocumentDataProvider {

    /** Size of the data in bytes. */
    long getSize();

    /** Up to size bytes from the offset on; fewer at the end of the data. */
    @NonNull
    byte[] read(long size, long offset);
}
