/*
 * A link whose action is read from and written to the native annotation directly, not through the
 * property set; changing its bounds leaves all other data untouched.
 */
package com.pspdfkit.annotations;

import android.graphics.RectF;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.internal.AnnotationProperties;

public class LinkAnnotation extends Annotation {
    public LinkAnnotation(@NonNull AnnotationProperties properties, boolean canUseCache) {
        super(properties, canUseCache);
    }

    @Nullable
    public Action getAction() {
        return getNativeAnnotation().getAction();
    }

    public void setAction(@Nullable Action action) {
        getNativeAnnotation().setAction(action);
    }

    @Override // com.pspdfkit.annotations.Annotation
    @NonNull
    public AnnotationType getType() {
        return AnnotationType.LINK;
    }

    public LinkAnnotation(@IntRange(from = 0) int pageIndex) {
        super(pageIndex);
    }

    /**
     * Empty override: a link has no points or stroke widths to rescale when its bounds move or
     * resize.
     */
    @Override // com.pspdfkit.annotations.Annotation
    public void transformBounds(@NonNull RectF oldBounds, @NonNull RectF newBounds) {
    }
}
