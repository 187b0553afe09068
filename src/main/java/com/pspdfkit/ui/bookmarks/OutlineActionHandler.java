package com.pspdfkit.ui.bookmarks;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.document.OutlineElement;
import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.ui.PdfOutlineView;

/**
 * This class is an implementation of a click handler for the {@link PdfOutlineView} (implements the interfaces {@link PdfOutlineView.OnOutlineElementTapListener} and {@link PdfOutlineView.OnAnnotationTapListener}).
 * Outline elements that are clicked get their action executed, clicked annotations are navigated to and selected.
 */
public class OutlineActionHandler implements PdfOutlineView.OnOutlineElementTapListener, PdfOutlineView.OnAnnotationTapListener {

    @NonNull
    private final PdfFragment fragment;

    /**
     * Creates a new OutlineActionHandler.
     * @param fragment The fragment in which we will execute the actions associated with the document outline.
     */
    public OutlineActionHandler(@NonNull PdfFragment fragment) {
        // The argument is checked here so the fragment field is never null.
        Preconditions.requireArgumentNotNull(fragment, "fragment");

        this.fragment = fragment;
    }

    @Override
    public void onOutlineElementTap(@NonNull PdfOutlineView pdfOutlineView, @NonNull OutlineElement outlineElement) {
        // Let's get the action associated with the current outline element and execute it.
        Action action = outlineElement.getAction();
        // Outline elements without an action are ignored on tap.
        if (action != null) {
            fragment.executeAction(action);
        }
    }

    @Override
    public void onAnnotationTap(@NonNull PdfOutlineView pdfOutlineView, @NonNull Annotation annotation) {
        // Check if this is a valid page
        int pageIndex = annotation.getPageIndex();
        // Annotations with a negative page index are not attached to a page, so there is nothing
        // to navigate to.
        if (pageIndex < 0) {
            return;
        }

        // Let's navigate to the annotation.
        fragment.beginNavigation();
        // Jumps without animation, and selects the annotation after the page is set so it can be
        // shown on that page; begin and end navigation group both steps.
        fragment.setPageIndex(pageIndex, false);
        fragment.setSelectedAnnotation(annotation);
        fragment.endNavigation();
    }
}
