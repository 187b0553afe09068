package com.pspdfkit.internal;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.jni.NativeFormField;

/*
 * Stand-in for the PDF kit's wrapper of a native form field (the kit's core is not available).
 */
public class NativeFormFieldWrapper {

    @NonNull private final NativeFormField nativeFormField;

    public NativeFormFieldWrapper(@NonNull NativeFormField nativeFormField) {
        this.nativeFormField = nativeFormField;
    }

    @NonNull
    public NativeFormField getNativeFormField() {
        return nativeFormField;
    }
}
