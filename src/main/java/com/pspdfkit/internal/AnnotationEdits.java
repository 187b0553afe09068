package com.pspdfkit.internal;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;

/**
 * One recorded annotation edit: the annotation as it was on its page when the edit was made (its
 * page and its object number in the document), so that the edit can be undone.
 */
public final class AnnotationEdits {

    @NonNull private final Annotation annotation;
    private final int pageIndex;
    private final int objectNumber;

    private AnnotationEdits(@NonNull Annotation annotation) {
        this.annotation = annotation;
        this.pageIndex = annotation.getPageIndex();
        this.objectNumber = annotation.getNativeObjectId();
    }

    /** The edit of the annotation as it is now; take it before the annotation changes. */
    @NonNull
    public static AnnotationEdits of(@NonNull Annotation annotation) {
        Preconditions.requireArgumentNotNull(annotation, "annotation");
        return new AnnotationEdits(annotation);
    }
}
