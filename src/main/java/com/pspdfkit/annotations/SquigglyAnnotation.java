package com.pspdfkit.annotations;

import android.graphics.RectF;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.pspdfkit.internal.AnnotationProperties;

import java.util.List;

/**
 * Represents a squiggly underline annotation.
 *
 * Squiggly is a type of text markup annotation represented by squiggly drawn lines in the text.
 */
public class SquigglyAnnotation extends TextMarkupAnnotation {

    /**
     * Creates a new Squiggly annotation for the specified page and rects.
     */
    public SquigglyAnnotation(@IntRange(from = 0L) final int pageIndex,
            @NonNull final List<RectF> rects) {
        // The page index goes to the superclass before the rects are set, so setRects runs on an
        // annotation that already knows its page.
        super(pageIndex);

        // Set the annotation rects.
        setRects(rects);
    }

    @NonNull
    @Override
    public AnnotationType getType() {
        return AnnotationType.SQUIGGLY;
    }

    /**
     * Wraps an existing core; attached tells the superclass whether it already belongs to a
     * document.
     */
    public SquigglyAnnotation(@NonNull final AnnotationProperties core, final boolean attached) {
        super(core, attached);
    }
}
