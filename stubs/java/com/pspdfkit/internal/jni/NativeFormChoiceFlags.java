package com.pspdfkit.internal.jni;

/*
 * Stand-in for the PDF kit's native core (not available as a library): the flags of a choice
 * form field the kit's Java layer reads (the PDF's /Ff bits of list and combo boxes).
 */
public enum NativeFormChoiceFlags {
    MULTI_SELECT(1 << 21),
    COMMIT_ON_SEL_CHANGE(1 << 26),
    EDIT(1 << 18),
    DO_NOT_SPELL_CHECK(1 << 22);

    /** The flag's bit in the field's /Ff entry. */
    public final int fieldFlag;

    NativeFormChoiceFlags(int fieldFlag) {
        this.fieldFlag = fieldFlag;
    }
}
