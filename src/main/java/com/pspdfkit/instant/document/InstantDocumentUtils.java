package com.pspdfkit.instant.document;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.AnnotationChangeTracker;

/**
 * Helpers for easier access to internal document stuff when interacting with loosely coupled components like {@link
 * AnnotationChangeTracker}.
 */
public final class InstantDocumentUtils {
    /**
     * Utility routine for easier access to annotations change tracking.
     *
     * @param document A pdf document from which annotation provider should be returned.
     * @return Annotation change tracker for supplied document.
     */
    @NonNull
    public static AnnotationChangeTracker getAnnotationProvider(InstantDocument document) {
        // Returns the document's own provider instance, so listeners registered on it see every
        // annotation change of that document.
        return document.getAnnotationProvider();
    }
}
