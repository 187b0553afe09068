/*
 * Holds freehand strokes as a list of point lists and rescales them when the annotation's bounds
 * change. transformBounds maps every point from the old bounds to the new ones and scales the
 * stroke width by the horizontal factor only. transformBounds never stores a width below 1, so
 * while attached the unclamped width is also kept in the native annotation's additional data.
 * transformBounds reads that saved value back first, so repeated shrinking keeps scaling the exact
 * width and not the clamped one.
 */
package com.pspdfkit.annotations;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.pspdfkit.internal.GeometryUtils;
import com.pspdfkit.internal.AnnotationProperties;
import com.pspdfkit.internal.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class InkAnnotation extends Annotation {
    /**
     * Additional-data key for the unclamped stroke width: setLineWidth and transformBounds write
     * it, and transformBounds reads it back.
     */
    private static final String INK_ANNOTATION_ACTUAL_LINE_WIDTH_KEY = "InkAnnotation.ActualLineWidth";

    public InkAnnotation(@IntRange(from = 0) int pageIndex) {
        super(pageIndex);
    }

    @Override // com.pspdfkit.annotations.Annotation
    public void transformBounds(@NonNull RectF oldBounds, @NonNull RectF newBounds) {
        float lineWidth;
        List<List<PointF>> inkPointLists = getLines();
        if (inkPointLists.isEmpty()) {
            return;
        }
        List<List<PointF>> newInkPointLists = new ArrayList<>(inkPointLists.size());
        // The factor is new width divided by old width, so halving the width gives 0.5. A zero or
        // otherwise unusable result falls back to 1.
        float scaleX = newBounds.width() / oldBounds.width();
        if (!GeometryUtils.isValidScale(scaleX)) {
            scaleX = 1.0f;
        }
        // Prefer the saved unclamped width; fall back to the stored width when not attached, when
        // nothing is saved, or when the saved text does not parse as a float.
        if (isAttached() && getNativeAnnotation().getAdditionalData(INK_ANNOTATION_ACTUAL_LINE_WIDTH_KEY) != null) {
            try {
                lineWidth = Float.parseFloat(getNativeAnnotation().getAdditionalData(INK_ANNOTATION_ACTUAL_LINE_WIDTH_KEY));
            } catch (NumberFormatException e) {
                lineWidth = getLineWidth();
            }
        } else {
            lineWidth = getLineWidth();
        }
        // Half the stroke lies outside the points. Example: width 4 with old width 100 and new
        // width 50 gives scaleX 0.5, offset 2 and scaled offset 1.
        float lineWidthOffset = lineWidth / 2.0f;
        float lineWidthOffsetScaled = scaleX * lineWidthOffset;
        // A single point has no extent, so the bounds are not inset by the line width.
        boolean hasBounds = inkPointLists.size() != 1 || inkPointLists.get(0).size() != 1;
        // Both rects shrink by the half stroke on each side, so the matrix maps the area the
        // points span and not the drawn area; a negative dy shrinks the height when top is the
        // larger y.
        if (hasBounds) {
            oldBounds.inset(lineWidthOffset, -lineWidthOffset);
            newBounds.inset(lineWidthOffsetScaled, -lineWidthOffsetScaled);
        }
        Matrix transform = GeometryUtils.createTransformMatrix(oldBounds, newBounds);
        // The insets are undone because the caller's rect objects were changed in place and must
        // come back as they were passed.
        if (hasBounds) {
            oldBounds.inset(-lineWidthOffset, lineWidthOffset);
            newBounds.inset(-lineWidthOffsetScaled, lineWidthOffsetScaled);
        }
        for (List<PointF> pointList : inkPointLists) {
            List<PointF> newPoints = new ArrayList<>(pointList.size());
            for (PointF point : pointList) {
                // Each point is copied before mapping, so the old lists are left as they were and
                // setLines gets a separate set of lists.
                PointF newPoint = new PointF(point.x, point.y);
                GeometryUtils.mapPoint(newPoint, transform);
                newPoints.add(newPoint);
            }
            newInkPointLists.add(newPoints);
        }
        setLines(newInkPointLists);
        // The stored width is at least 1, so 0.8 becomes 1. The next step then overwrites the 1
        // that setLineWidth just saved with the exact 0.8, so the two calls must stay in this
        // order.
        setLineWidth(Math.max(lineWidthOffsetScaled * 2.0f, 1.0f));
        if (isAttached()) {
            getNativeAnnotation().setAdditionalData(INK_ANNOTATION_ACTUAL_LINE_WIDTH_KEY, String.valueOf(lineWidthOffsetScaled * 2.0f), false);
        }
    }

    public float getLineWidth() {
        // Zero when no width has been set.
        return this.properties.get(101, 0.0f).floatValue();
    }

    @NonNull
    public List<List<PointF>> getLines() {
        List<List<PointF>> lines = this.properties.get(100, List.class);
        // The empty list returned when nothing is stored is not saved, so adding strokes to it
        // changes nothing.
        return lines == null ? new ArrayList() : lines;
    }

    public boolean isSmoothingEnabled() {
        return this.properties.get(2000, false).booleanValue();
    }

    public void setLineWidth(@FloatRange(from = 0.0d) float lineWidth) {
        if (isAttached()) {
            getNativeAnnotation().setAdditionalData(INK_ANNOTATION_ACTUAL_LINE_WIDTH_KEY, String.valueOf(lineWidth), false);
        }
        this.properties.set(101, Float.valueOf(lineWidth));
    }

    public void setLines(@NonNull List<List<PointF>> points) {
        Preconditions.checkNotNull(points, "lines");
        this.properties.set(100, points);
    }

    @Override // com.pspdfkit.annotations.Annotation
    @NonNull
    public AnnotationType getType() {
        return AnnotationType.INK;
    }

    @Override // com.pspdfkit.annotations.Annotation
    Annotation copy() {
        // The copy is built from this annotation's own property set, and its native annotation is
        // then prepared for being a copy.
        Annotation copy = new InkAnnotation(new AnnotationProperties(this.properties), true);
        copy.getNativeAnnotation().prepareForCopy();
        return copy;
    }

    @Override // com.pspdfkit.annotations.Annotation
    public boolean isComplex() {
        List<List<PointF>> lines = getLines();
        // True only with more than one stroke or with a first stroke of two or more points; no
        // strokes, or one stroke of a single point, is not complex.
        return lines != null && lines.size() > 0 && (lines.size() > 1 || lines.get(0).size() > 1);
    }

    public InkAnnotation(@NonNull AnnotationProperties properties, boolean canUseCache) {
        super(properties, canUseCache);
    }
}
