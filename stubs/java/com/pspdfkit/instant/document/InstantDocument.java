package com.pspdfkit.instant.document;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.AnnotationChangeTracker;

/*
 * Stand-in for a document of the PDF kit's Instant sync (its sync server and native client are not
 * available): only what the kit's own Instant classes call; no document is ever synced.
 */
public class InstantDocument {

    @NonNull
    private final AnnotationChangeTracker annotationProvider;

    public InstantDocument(@NonNull AnnotationChangeTracker annotationProvider) {
        this.annotationProvider = annotationProvider;
    }

    @NonNull
    public AnnotationChangeTracker getAnnotationProvider() {
        return annotationProvider;
    }
}
