package com.pspdfkit.document.html;

/**
 * Holds the progress callback of a page being loaded for conversion.
 */
final class PageLoadProgress {

    private PageLoadProgress() {
    }

    /** Told the page's load progress, 0 to 100. */
    interface ProgressListener {
        void onProgress(int progress);
    }
}
