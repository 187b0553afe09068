package com.pspdfkit.annotations;

import com.pspdfkit.internal.InternalAnnotationProvider;

/*
 * Stand-in for the annotation provider of the PDF kit's native annotation core (not available): a
 * document's annotations looked up through its form manager, with change tracking that reports
 * nothing.
 */
public interface AnnotationProvider extends InternalAnnotationProvider, AnnotationChangeTracker {
}
