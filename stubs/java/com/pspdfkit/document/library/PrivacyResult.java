// Stand-in for the PDF kit's native indexing observer, under the name the document library uses: wraps an IndexingObserver; the native index (not available) never calls it.
package com.pspdfkit.document.library;

import androidx.annotation.NonNull;

public class PrivacyResult {

    public PrivacyResult(@NonNull IndexingObserver observer) {
    }
}
