/*
 * Models a straight line by storing its two end points as one stroke of two points, in the same
 * list-of-lists layout that ink strokes use. getEndPoints reads them back as fresh copies.
 * setEndPoints replaces them and pushes the change to the native object when attached, while
 * line-end styles are handled by the parent class.
 */
package com.pspdfkit.annotations;

import android.graphics.PointF;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.pspdfkit.internal.AnnotationProperties;
import com.pspdfkit.internal.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineAnnotation extends LineShapeAnnotation {
    public LineAnnotation(@IntRange(from = 0) int pageIndex, @NonNull PointF point1, @NonNull PointF point2) {
        super(pageIndex);
        Preconditions.checkNotNull(point1, "point1");
        Preconditions.checkNotNull(point2, "point2");
        // The constructor stores the points but does not synchronize anything to a native object.
        this.properties.set(100, createLines(point1, point2));
    }

    @NonNull
    static List<List<PointF>> createLines(@NonNull PointF point1, @NonNull PointF point2) {
        List<List<PointF>> lines = new ArrayList<>(1);
        List<PointF> points = new ArrayList<>(2);
        points.add(point1);
        points.add(point2);
        lines.add(points);
        return lines;
    }

    @Override // com.pspdfkit.annotations.LineShapeAnnotation
    @NonNull
    List<PointF> getLinePoints() {
        // Built from getEndPoints' copies, so editing these points leaves the stored line
        // unchanged.
        Pair<PointF, PointF> endPoints = getEndPoints();
        return Arrays.asList(endPoints.first, endPoints.second);
    }

    @Override // com.pspdfkit.annotations.LineShapeAnnotation
    @NonNull
    public Pair<LineEndType, LineEndType> getLineEnds() {
        return super.getLineEnds();
    }

    @Override // com.pspdfkit.annotations.LineShapeAnnotation
    public void setLineEnds(@NonNull LineEndType start, @NonNull LineEndType end) {
        super.setLineEnds(start, end);
    }

    @Override // com.pspdfkit.annotations.Annotation
    @NonNull
    public AnnotationType getType() {
        return AnnotationType.LINE;
    }

    @NonNull
    public Pair<PointF, PointF> getEndPoints() {
        // Both ends are zero points when nothing is stored, when the list is empty, or when the
        // first stroke has fewer than two points; any further strokes or points are ignored.
        List<List<PointF>> lines = (List) this.properties.get(100, ArrayList.class);
        if (lines == null || lines.size() == 0) {
            return new Pair<>(new PointF(), new PointF());
        }
        List<PointF> linePoints = lines.get(0);
        if (linePoints.size() < 2) {
            return new Pair<>(new PointF(), new PointF());
        }
        // New PointF objects are returned, so the caller cannot change the stored points through
        // them.
        return new Pair<>(new PointF(linePoints.get(0).x, linePoints.get(0).y), new PointF(linePoints.get(1).x, linePoints.get(1).y));
    }

    @Override // com.pspdfkit.annotations.Annotation
    Annotation copy() {
        // The copy is built from the native annotation's property set, then prepared as a copy.
        Annotation copy = new LineAnnotation(new AnnotationProperties(getNativeAnnotation().getProperties()), true);
        copy.getNativeAnnotation().prepareForCopy();
        return copy;
    }

    public void setEndPoints(@NonNull PointF point1, @NonNull PointF point2) {
        Preconditions.checkNotNull(point1, "point1", "Points may not be null.");
        Preconditions.checkNotNull(point2, "point2", "Points may not be null.");
        this.properties.set(100, createLines(point1, point2));
        // Unlike the constructor, this pushes the new points to the native object when attached.
        getNativeAnnotation().synchronizeToNativeObjectIfAttached(true, true);
    }

    public LineAnnotation(@NonNull AnnotationProperties properties, boolean canUseCache) {
        super(properties, canUseCache);
    }
}
