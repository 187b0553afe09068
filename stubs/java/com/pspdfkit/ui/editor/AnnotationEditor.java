// Stand-in for the PDF kit's annotation editor (the note editor dialog of its renderer UI, not rebuilt): no editor is opened for any annotation.
package com.pspdfkit.ui.editor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.internal.AnnotationEditRecorder;
import com.pspdfkit.ui.PdfFragment;

import io.reactivex.Single;

import java.util.NoSuchElementException;

public class AnnotationEditor {

    private AnnotationEditor() {
    }

    @Nullable
    public static AnnotationEditor forSelectedAnnotation(@NonNull PdfFragment fragment, @NonNull AnnotationEditRecorder recorder) {
        return null;
    }

    @Nullable
    public static AnnotationEditor forAnnotation(@NonNull Annotation annotation, @NonNull PdfFragment fragment,
            @NonNull AnnotationEditRecorder recorder) {
        return null;
    }

    public void setOnDismissListener(@Nullable OnDismissListener listener) {
    }

    public void show(boolean created) {
    }

    @NonNull
    public Single<Annotation> getAnnotation(@NonNull PdfDocument document) {
        return Single.error(new NoSuchElementException("No annotation is edited."));
    }

    public interface OnDismissListener {
        void onAnnotationEditorDismissed(@NonNull AnnotationEditor editor, boolean confirmed);
    }
}
