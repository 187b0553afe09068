/*
 * Base class for annotations whose area is a list of quadrilaterals held by the native annotation,
 * shown to callers as axis-aligned rectangles. getRects reduces each quadrilateral to its bounding
 * box. setRects turns each rectangle back into a four-corner quadrilateral and hands the whole
 * list to the native annotation.
 */
package com.pspdfkit.annotations;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.Quadrilateral;
import com.pspdfkit.internal.MathUtils;
import com.pspdfkit.internal.AnnotationProperties;
import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.internal.NativeAnnotation;

import java.util.ArrayList;
import java.util.List;

public abstract class QuadrilateralAnnotation extends Annotation {
    QuadrilateralAnnotation(int pageIndex) {
        super(pageIndex);
    }

    @NonNull
    public List<RectF> getRects() {
        List<Quadrilateral> quads = getNativeAnnotation().getQuadrilaterals();
        if (quads == null) {
            // No stored quadrilaterals gives an empty list.
            return new ArrayList();
        }
        Preconditions.checkNotNull(quads, "quads");
        List<RectF> result = new ArrayList<>(quads.size());
        for (Quadrilateral quad : quads) {
            Preconditions.checkNotNull(quad, "quad");
            // Bounding box of the four corners; top is the largest y value.
            float left = MathUtils.min(quad.x1, quad.x2, quad.x3, quad.x4);
            float top = MathUtils.max(new float[]{quad.y1, quad.y2, quad.y3, quad.y4});
            float right = MathUtils.max(new float[]{quad.x1, quad.x2, quad.x3, quad.x4});
            float bottom = MathUtils.min(quad.y1, quad.y2, quad.y3, quad.y4);
            // Example: corners with x from 10 to 50 and y from 20 to 80 give RectF(10, 80, 50,
            // 20).
            result.add(new RectF(left, top, right, bottom));
        }
        return result;
    }

    public void setRects(@NonNull List<RectF> rects) {
        Preconditions.checkNotNull(rects, "rects", "Annotation rectangles may not be null.");
        // Every element is checked before anything is written, so a null element fails without
        // changing the native quadrilaterals.
        for (RectF rect : rects) {
            Preconditions.checkNotNull(rect, "rects", "Annotation rectangles may not contain a null element");
        }
        NativeAnnotation nativeAnnotation = getNativeAnnotation();
        Preconditions.checkNotNull(rects, "rects");
        List<Quadrilateral> result = new ArrayList<>(rects.size());
        for (RectF rect2 : rects) {
            Preconditions.checkNotNull(rect2, "rect");
            // Corners go top-left, top-right, bottom-left, bottom-right. A rect given with top
            // below bottom comes back from getRects with top and bottom swapped, because top there
            // is the largest y.
            result.add(new Quadrilateral(rect2.left, rect2.top, rect2.right, rect2.top, rect2.left, rect2.bottom, rect2.right, rect2.bottom));
        }
        // The whole list replaces the native quadrilaterals in one call.
        nativeAnnotation.setQuadrilaterals(result);
    }

    @Override // com.pspdfkit.annotations.Annotation
    public boolean isComplex() {
        // Never complex, whatever the number of rects.
        return false;
    }

    QuadrilateralAnnotation(@NonNull AnnotationProperties properties, boolean canUseCache) {
        super(properties, canUseCache);
    }
}
