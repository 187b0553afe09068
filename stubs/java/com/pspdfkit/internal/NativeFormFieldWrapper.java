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

    /** Writes the choice field's flags (the PDF's /Ff bits of list and combo boxes). */
    public void setChoiceFlags(@NonNull EnumSet<NativeFormChoiceFlags> flags) {
        int bits = nativeFormField.getFieldFlags();
        bits = setBit(bits, 1 << 18, flags.contains(NativeFormChoiceFlags.EDIT));
        bits = setBit(bits, 1 << 21, flags.contains(NativeFormChoiceFlags.MULTI_SELECT));
        bits = setBit(bits, 1 << 22, flags.contains(NativeFormChoiceFlags.DO_NOT_SPELL_CHECK));
        bits = setBit(bits, 1 << 26, flags.contains(NativeFormChoiceFlags.COMMIT_ON_SEL_CHANGE));
        getNativeFormControl().setFieldFlags(bits);
    }

    /** Writes the text field's flags (the PDF's /Ff bits of text fields). */
    public void setTextFlags(@NonNull EnumSet<NativeFormTextFlags> flags) {
        int bits = nativeFormField.getFieldFlags();
        bits = setBit(bits, 1 << 12, flags.contains(NativeFormTextFlags.MULTI_LINE));
        bits = setBit(bits, 1 << 13, flags.contains(NativeFormTextFlags.PASSWORD));
        bits = setBit(bits, 1 << 22, flags.contains(NativeFormTextFlags.DO_NOT_SPELL_CHECK));
        bits = setBit(bits, 1 << 23, flags.contains(NativeFormTextFlags.DO_NOT_SCROLL));
        bits = setBit(bits, 1 << 25, flags.contains(NativeFormTextFlags.RICH_TEXT));
        getNativeFormControl().setFieldFlags(bits);
    }

    private static int setBit(int bits, int bit, boolean on) {
        return on ? bits | bit : bits & ~bit;
    }
}
