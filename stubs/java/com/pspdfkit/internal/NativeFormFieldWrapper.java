package com.pspdfkit.internal;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.jni.NativeFormChoiceFlags;
import com.pspdfkit.internal.jni.NativeFormControl;
import com.pspdfkit.internal.jni.NativeFormField;

import java.util.EnumSet;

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

    @NonNull
    public NativeFormControl getNativeFormControl() {
        return new NativeFormControl(nativeFormField);
    }

    /** The choice field's flags (multiple selection, commit on selection change). */
    @NonNull
    public EnumSet<NativeFormChoiceFlags> getChoiceFlags() {
        EnumSet<NativeFormChoiceFlags> flags = EnumSet.noneOf(NativeFormChoiceFlags.class);
        int bits = nativeFormField.getFieldFlags();
        if ((bits & (1 << 21)) != 0) {
            flags.add(NativeFormChoiceFlags.MULTI_SELECT);
        }
        if ((bits & (1 << 26)) != 0) {
            flags.add(NativeFormChoiceFlags.COMMIT_ON_SEL_CHANGE);
        }
        return flags;
    }
}
