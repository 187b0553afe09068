package com.pspdfkit.annotations;

import android.graphics.RectF;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.pspdfkit.internal.AnnotationProperties;

import java.util.List;

/**
 * Represents a strikeout annotation.
 *
 * StrikeOut is a type of text markup annotation represented by lines in the middle of the text.
 */
public class StrikeOutAnnotation extends TextMarkupAnnotation {

    /**
     * Creates a new StrikeOut annotation for the specified page and rects.
     */
    public StrikeOutAnnotation(@IntRange(from = 0L) final int pageIndex,
            @NonNull final List<RectF> rects) {
        // The page index is passed up first, and only then are the rects stored through setRects.
        super(pageIndex);

        // Set the annotation rects.
        setRects(rects);
    }

    @NonNull
    @Override
    public AnnotationType getType() {
        return AnnotationType.STRIKEOUT;
    }

    /**
     * Wraps an existing core; attached is passed straight to the superclass unchanged.
     */
    public StrikeOutAnnotation(@NonNull final AnnotationProperties core, final boolean attached) {
        super(core, attached);
    }
}
