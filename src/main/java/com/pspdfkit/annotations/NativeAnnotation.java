package com.pspdfkit.annotations;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.AnnotationProperties;
import com.pspdfkit.internal.jni.NativeAnnotationType;
import com.pspdfkit.internal.AnnotationTypes;

/**
 * Represents a native PDF annotation type that has no dedicated class. Its type is mapped from
 * the given native annotation type.
 */
public class NativeAnnotation extends Annotation {

    /**
     * Set once in the constructor, so the reported type never changes for this instance.
     */
    private final AnnotationType annotationType;

    public NativeAnnotation(@NonNull final NativeAnnotationType type, @NonNull final AnnotationProperties core, final boolean attached) {
        super(core, attached);
        // The type is mapped once here and then only read back by getAnnotationType.
        annotationType = AnnotationTypes.fromNativeType(type);
    }

    @Override
    @NonNull
    public AnnotationType getType() {
        return annotationType;
    }

    /**
     * Content rect changes are ignored for this annotation.
     */
    @Override
    public void onContentRectChanged(@NonNull RectF oldRect, @NonNull RectF newRect) {

    }
}
