/*
 * Circle shape annotation whose whole geometry is one rectangle, kept in the shared property map
 * under key 9. A copy is built over the same properties object with caching allowed, and its
 * native annotation is then prepared for copying.
 */
package com.pspdfkit.annotations;

import android.graphics.RectF;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.pspdfkit.internal.AnnotationProperties;
import com.pspdfkit.internal.Preconditions;

public class CircleAnnotation extends ShapeAnnotation {
    /**
     * A null rect is rejected before anything is stored, so a circle built this way always has a
     * rectangle.
     */
    public CircleAnnotation(@IntRange(from = 0) int pageIndex, @NonNull RectF rect) {
        super(pageIndex);
        Preconditions.checkNotNull(rect, "rect");
        this.properties.set(9, rect);
    }

    @Override // com.pspdfkit.annotations.Annotation
    @NonNull
    public AnnotationType getType() {
        return AnnotationType.CIRCLE;
    }

    @Override // com.pspdfkit.annotations.Annotation
    Annotation copy() {
        // The copy is built from this annotation's properties object as it stands, and
        // prepareForCopy runs on the copy before it is returned.
        Annotation copy = new CircleAnnotation(this.properties, true);
        copy.getNativeAnnotation().prepareForCopy();
        return copy;
    }

    public CircleAnnotation(@NonNull AnnotationProperties properties, boolean canUseCache) {
        super(properties, canUseCache);
    }
}
