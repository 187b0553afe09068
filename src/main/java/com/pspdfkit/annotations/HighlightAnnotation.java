/*
 * Highlight text-markup annotation. The page constructor hands its rectangles to the inherited
 * setRects, and getType reports HIGHLIGHT so callers can tell it apart from other markup kinds.
 */
package com.pspdfkit.annotations;

import android.graphics.RectF;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.pspdfkit.internal.AnnotationProperties;

import java.util.List;

public class HighlightAnnotation extends TextMarkupAnnotation {
    public HighlightAnnotation(@IntRange(from = 0) int pageIndex, @NonNull List<RectF> rects) {
        super(pageIndex);
        // The rectangles go through the inherited setRects rather than straight into the property
        // map, so that method's checks apply here.
        setRects(rects);
    }

    @Override // com.pspdfkit.annotations.TextMarkupAnnotation, com.pspdfkit.annotations.Annotation
    @NonNull
    public AnnotationType getType() {
        return AnnotationType.HIGHLIGHT;
    }

    public HighlightAnnotation(@NonNull AnnotationProperties properties, boolean canUseCache) {
        super(properties, canUseCache);
    }
}
