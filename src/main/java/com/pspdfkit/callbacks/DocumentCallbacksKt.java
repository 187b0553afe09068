/*
 * Static default bodies for the DocumentListener callbacks, each taking the listener as an
 * explicit first parameter that none of them reads. The void callbacks do nothing. The two click
 * callbacks return false and the save callback returns true, the same values EmptyDocumentListener
 * returns.
 */
package com.pspdfkit.callbacks;

import android.graphics.PointF;
import android.view.MotionEvent;

import androidx.annotation.UiThread;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.SaveOptions;

/**
 * Default implementations of the {@link DocumentListener} methods.
 */
public final class DocumentCallbacksKt {
    /**
     * Marked for the UI thread like its counterpart in EmptyDocumentListener, but nothing here
     * depends on the thread.
     */
    @UiThread
    public static void onDocumentLoaded(DocumentListener $this, PdfDocument document) { }

    public static void onDocumentLoadFailed(DocumentListener $this, Throwable throwable) { }

    public static void onPageUpdated(DocumentListener $this, PdfDocument document, int pageIndex) { }

    public static void onPageChanged(DocumentListener $this, PdfDocument document, int pageIndex) { }

    /**
     * False reports the page tap as not handled.
     */
    public static boolean onPageClick(DocumentListener $this, PdfDocument document, int pageIndex, MotionEvent e, PointF p, Annotation clickedAnnotation) { return false; }

    /**
     * Also false, so no tap is claimed by default.
     */
    public static boolean onDocumentClick(DocumentListener $this) { return false; }

    /**
     * The one non-false default here.
     */
    public static boolean onDocumentSave(DocumentListener $this, PdfDocument document, SaveOptions saveOptions) { return true; }

    public static void onDocumentSaved(DocumentListener $this, PdfDocument document) { }

    public static void onDocumentSaveFailed(DocumentListener $this, PdfDocument document, Throwable exception) { }

    public static void onDocumentSaveCancelled(DocumentListener $this, PdfDocument document) { }

    public static void onDocumentZoomed(DocumentListener $this, PdfDocument document, int pageIndex, float scaleFactor) { }
}
