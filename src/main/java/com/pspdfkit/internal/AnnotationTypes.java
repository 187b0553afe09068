package com.pspdfkit.internal;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.internal.jni.NativeAnnotationType;

/**
 * Maps the native core's annotation types to the public ones.
 */
public final class AnnotationTypes {

    private AnnotationTypes() {
    }

    /** The public type of a native annotation type; both enums name the same kinds. */
    @NonNull
    public static AnnotationType fromNativeType(@NonNull NativeAnnotationType type) {
        return AnnotationType.valueOf(type.name());
    }
}
