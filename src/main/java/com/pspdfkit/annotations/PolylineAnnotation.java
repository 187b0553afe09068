/*
 * An open path of vertices that uses the same property key as PolygonAnnotation. Unlike the
 * polygon, it exposes its line-end styles publicly through overrides that delegate to the parent.
 * setPoints replaces the vertex list and pushes it to the native object when attached, while the
 * constructor only stores it.
 */
package com.pspdfkit.annotations;

import android.graphics.PointF;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.pspdfkit.internal.AnnotationProperties;
import com.pspdfkit.internal.Preconditions;

import java.util.List;

public class PolylineAnnotation extends LineShapeAnnotation {
    public PolylineAnnotation(@IntRange(from = 0) int pageIndex, @NonNull List<PointF> points) {
        super(pageIndex);
        Preconditions.checkNotNull(points, "points");
        this.properties.set(103, points);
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

    @NonNull
    public List<PointF> getPoints() {
        // Reads through the parent's getLinePoints, not straight from the property set.
        return getLinePoints();
    }

    @Override // com.pspdfkit.annotations.Annotation
    @NonNull
    public AnnotationType getType() {
        return AnnotationType.POLYLINE;
    }

    public void setPoints(@NonNull List<PointF> points) {
        Preconditions.checkNotNull(points, "points");
        this.properties.set(103, points);
        // Synchronization must follow the set, or an attached native object keeps the old
        // vertices.
        getNativeAnnotation().synchronizeToNativeObjectIfAttached(true, true);
    }

    @Override // com.pspdfkit.annotations.Annotation
    Annotation copy() {
        // The copy is built from the native annotation's property set, then prepared as a copy.
        Annotation copy = new PolylineAnnotation(new AnnotationProperties(getNativeAnnotation().getProperties()), true);
        copy.getNativeAnnotation().prepareForCopy();
        return copy;
    }

    public PolylineAnnotation(@NonNull AnnotationProperties properties, boolean canUseCache) {
        super(properties, canUseCache);
    }
}
