// Stand-in for the PDF kit's native indexing observer: wraps an IndexingObserver; the native index (not available) never calls it.
package com.pspdfkit.document.library;

import androidx.annotation.NonNull;

public class IndexingObserverWrapper {

    public IndexingObserverWrapper(@NonNull IndexingObserver observer) {
    }
}
