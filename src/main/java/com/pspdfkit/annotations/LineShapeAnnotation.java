/*
 * Adds line points and styled line ends, both kept in the inherited property set, for the line,
 * polyline and polygon subclasses.
 */
package com.pspdfkit.annotations;

import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.pspdfkit.internal.AnnotationProperties;
import com.pspdfkit.internal.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the annotations drawn as a line through points (line, polyline, polygon), with styled ends.
 */
public abstract class LineShapeAnnotation extends Annotation {

    /** The points of a polyline or polygon. */
    private static final int PROPERTY_POINTS = 103;
    /** Start and end style of the line. */
    private static final int PROPERTY_LINE_ENDS = 104;

    /**
     * A new annotation on the given page, not yet attached to a document.
     */
    LineShapeAnnotation(int pageIndex) {
        super(pageIndex);
    }

    /**
     * Wraps an existing property set; attached tells whether it belongs to an annotation of a
     * loaded document.
     */
    LineShapeAnnotation(@NonNull AnnotationProperties properties, boolean attached) {
        super(properties, attached);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    List<PointF> getLinePoints() {
        // A missing points property gives an empty list, and a present one is copied, so edits to
        // the returned list never reach the stored points.
        List<PointF> points = properties.get(PROPERTY_POINTS, List.class);
        return points != null ? new ArrayList<>(points) : new ArrayList<>();
    }

    @NonNull
    @SuppressWarnings("unchecked")
    protected Pair<LineEndType, LineEndType> getLineEnds() {
        // Without stored ends, both ends read as NONE.
        return properties.get(PROPERTY_LINE_ENDS, Pair.class, Pair.create(LineEndType.NONE, LineEndType.NONE));
    }

    protected void setLineEnds(@NonNull LineEndType start, @NonNull LineEndType end) {
        Preconditions.checkNotNull(start, "start");
        Preconditions.checkNotNull(end, "end");
        properties.set(PROPERTY_LINE_ENDS, Pair.create(start, end));
        // Runs only after the new pair is stored, so an attached annotation's native object
        // receives the new ends.
        getNativeAnnotation().synchronizeToNativeObjectIfAttached(true, true);
    }
}
