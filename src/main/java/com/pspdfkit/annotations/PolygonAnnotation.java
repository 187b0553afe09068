/*
 * A closed shape given by a list of vertices kept in the property set. Its line ends are always
 * reported as NONE at both sides, whatever is stored. setPoints replaces the vertices and pushes
 * them to the native object when attached.
 */
package com.pspdfkit.annotations;

import android.graphics.PointF;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.pspdfkit.internal.AnnotationProperties;
import com.pspdfkit.internal.Preconditions;

import java.util.List;

public class PolygonAnnotation extends LineShapeAnnotation {
    public PolygonAnnotation(@IntRange(from = 0) int pageIndex, @NonNull List<PointF> points) {
        super(pageIndex);
        Preconditions.checkNotNull(points, "points");
        // The constructor stores the list without copying it here and without synchronizing.
        this.properties.set(103, points);
    }

    @Override // com.pspdfkit.annotations.LineShapeAnnotation
    @NonNull
    protected Pair<LineEndType, LineEndType> getLineEnds() {
        // Both ends are NONE regardless of any stored value; the override stays protected, unlike
        // PolylineAnnotation's public one.
        LineEndType lineEndType = LineEndType.NONE;
        return Pair.create(lineEndType, lineEndType);
    }

    @NonNull
    public List<PointF> getPoints() {
        // Reads through the parent's getLinePoints, not straight from the property set.
        return getLinePoints();
    }

    @Override // com.pspdfkit.annotations.Annotation
    @NonNull
    public AnnotationType getType() {
        return AnnotationType.POLYGON;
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
        Annotation copy = new PolygonAnnotation(new AnnotationProperties(getNativeAnnotation().getProperties()), true);
        copy.getNativeAnnotation().prepareForCopy();
        return copy;
    }

    public PolygonAnnotation(@NonNull AnnotationProperties properties, boolean canUseCache) {
        super(properties, canUseCache);
    }
}
