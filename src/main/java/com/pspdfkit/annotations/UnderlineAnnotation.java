package com.pspdfkit.annotations;

import android.graphics.RectF;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.pspdfkit.internal.AnnotationProperties;

import java.util.List;

/**
 * Represents an underline annotation.
 *
 * Text Underline is a type of text markup annotation represented by straight lines below the text.
 */
public class UnderlineAnnotation extends TextMarkupAnnotation {

    /**
     * Creates a new underline annotation for the specified page and rects.
     */
    public UnderlineAnnotation(@IntRange(from = 0L) final int pageIndex,
            @NonNull final List<RectF> rects) {
        // The page index goes to the superclass before setRects stores the rects.
        super(pageIndex);

        // Set the annotation rects.
        setRects(rects);
    }

    @NonNull
    @Override
    public AnnotationType getType() {
        return AnnotationType.UNDERLINE;
    }

    /**
     * Wraps an existing core; attached is passed straight to the superclass.
     */
    public UnderlineAnnotation(@NonNull final AnnotationProperties core, final boolean attached) {
        super(core, attached);
    }
}
