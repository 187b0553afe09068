// Stand-in for the PDF kit's rendition action (its media playback is not rebuilt): it resolves to no screen annotation, so nothing is played.
package com.pspdfkit.annotations.actions;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.ScreenAnnotation;
import com.pspdfkit.document.PdfDocument;

import io.reactivex.Maybe;

public class RenditionAction extends Action {

    @NonNull
    public Maybe<ScreenAnnotation> getScreenAnnotationAsync(@NonNull PdfDocument document) {
        return Maybe.empty();
    }
}
