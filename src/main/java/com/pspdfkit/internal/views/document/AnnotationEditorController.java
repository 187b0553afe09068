/*
 * Opens annotation editors, either for the current selection or for a given annotation, and
 * handles their dismissal. Each editor gets an EditorDismissListener. When the editor closes, the
 * listener subscribes to the edited annotation from the current document and applies the outcome.
 * A confirmed note is recorded and then removed from its page, while any other confirmed
 * annotation has its contents cleared. In every case the annotation is synchronized if attached,
 * and the view is refreshed.
 */
package com.pspdfkit.internal.views.document;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.internal.AnnotationEditRecorder;
import com.pspdfkit.internal.AnnotationEdits;
import com.pspdfkit.internal.PageView;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.ui.editor.AnnotationEditor;
import com.pspdfkit.utils.PdfLog;

import java.util.Collections;

class AnnotationEditorController implements AnnotationEditListener {

    @NonNull private final PdfFragment uiFragment;
    @NonNull private final DocumentView documentView;
    @NonNull private final AnnotationEditRecorder settings;

    AnnotationEditorController(@NonNull final DocumentView documentView,
                               @NonNull final PdfFragment uiFragment,
                               @NonNull final AnnotationEditRecorder settings) {
        super();
        this.documentView = documentView;
        this.uiFragment = uiFragment;
        this.settings = settings;
    }

    /**
     * Tries to edit the currently selected annotation. Does nothing if there is no any.
     */
    public void editSelectedAnnotation() {
        // A null editor means nothing is shown. False is passed to show here, where
        // onEditAnnotation passes its created flag.
        final AnnotationEditor editor = AnnotationEditor.forSelectedAnnotation(uiFragment, settings);
        if (editor != null) {
            editor.setOnDismissListener(new EditorDismissListener());
            editor.show(false);
        }
    }

    /**
     * Called when edit process is being started.
     *
     * @param annotation Annotation being edited.
     */
    @Override
    public void onEditAnnotation(@NonNull final Annotation annotation, final boolean created) {
        // When no editor is returned, the call ends without attaching a listener.
        final AnnotationEditor editor = AnnotationEditor.forAnnotation(annotation, uiFragment, settings);
        if (editor == null) {
            return;
        }
        editor.setOnDismissListener(new EditorDismissListener());
        editor.show(created);
    }

    /**
     * Error callback for the annotation lookup in the dismiss listener; it only logs at debug
     * level.
     */
    private static void logAnnotationNotFound(final Throwable throwable) throws Exception {
        PdfLog.d("PSPDFKit.AnnotationEditor", throwable, "Annotation to remove was not found!");
    }

    private class EditorDismissListener implements AnnotationEditor.OnDismissListener {
        @Override
        public void onAnnotationEditorDismissed(@NonNull final AnnotationEditor editor,
                                                final boolean confirmed) {
            final PdfDocument document = documentView.getDocument();
            // Without a document, the edited annotation cannot be fetched, so the dismissal is
            // ignored.
            if (document == null) {
                return;
            }
            // The outcome is applied in the success callback. A lookup error goes to
            // logAnnotationNotFound instead.
            editor.getAnnotation(document).subscribe(annotation -> applyEditedAnnotation(confirmed, document, annotation),
                    AnnotationEditorController::logAnnotationNotFound);
        }

        private void applyEditedAnnotation(final boolean confirmed, final PdfDocument document,
                                           final Annotation annotation) throws Exception {
            if (confirmed) {
                if (annotation.getType() == AnnotationType.NOTE) {
                    // A confirmed note is recorded before it is deleted. The page view may be
                    // null, and then the page editor refresh is skipped.
                    settings.record(AnnotationEdits.of(annotation));

                    document.getAnnotationProvider().removeAnnotationFromPage(annotation);

                    final PageView pageView = documentView.getPageViewForPage(annotation.getPageIndex());
                    if (pageView != null) {
                        pageView.getPageEditor().refresh();
                    }
                } else {
                    // For every type other than a note, confirming the edit clears the contents to
                    // null.
                    annotation.setContents(null);
                }
            }

            // This runs for both confirmed and cancelled edits. Only attached annotations are
            // synchronized to their native object, but the refresh below always happens.
            if (annotation.isAttached()) {
                annotation.getInternal().synchronizeToNativeObjectIfAttached();
            }
            documentView.refreshAnnotations(Collections.singletonList(annotation));
        }
    }
}
