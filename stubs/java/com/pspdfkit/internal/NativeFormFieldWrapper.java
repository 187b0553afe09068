package com.pspdfkit.internal;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.jni.NativeFormChoiceFlags;
import com.pspdfkit.internal.jni.NativeFormControl;
import com.pspdfkit.internal.jni.NativeFormField;
import com.pspdfkit.internal.jni.NativeFormTextFlags;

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

    /** The choice field's flags (multiple selection, commit on selection change, editable text, no spell check). */
    @NonNull
    public EnumSet<NativeFormChoiceFlags> getChoiceFlags() {
        EnumSet<NativeFormChoiceFlags> flags = EnumSet.noneOf(NativeFormChoiceFlags.class);
        int bits = nativeFormField.getFieldFlags();
        for (NativeFormChoiceFlags flag : NativeFormChoiceFlags.values()) {
            if ((bits & flag.fieldFlag) != 0) {
                flags.add(flag);
            }
        }
        return flags;
    }

    /** Writes the choice field's flags (the PDF's /Ff bits of list and combo boxes). */
    public void setChoiceFlags(@NonNull EnumSet<NativeFormChoiceFlags> flags) {
        int bits = nativeFormField.getFieldFlags();
        for (NativeFormChoiceFlags flag : NativeFormChoiceFlags.values()) {
            bits = flags.contains(flag) ? bits | flag.fieldFlag : bits & ~flag.fieldFlag;
        }
        getNativeFormControl().setFieldFlags(bits);
    }

    /** Writes the text field's flags (the PDF's /Ff bits of text fields). */
    public void setTextFlags(@NonNull EnumSet<NativeFormTextFlags> flags) {
        int bits = nativeFormField.getFieldFlags();
        for (NativeFormTextFlags flag : NativeFormTextFlags.values()) {
            bits = flags.contains(flag) ? bits | flag.fieldFlag : bits & ~flag.fieldFlag;
        }
        getNativeFormControl().setFieldFlags(bits);
    }
}
