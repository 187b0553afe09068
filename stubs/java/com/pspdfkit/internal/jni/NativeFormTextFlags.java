package com.pspdfkit.internal.jni;

/*
 * Stand-in for the PDF kit's native core (not available as a library): the flags of a text
 * form field the kit's Java layer writes (the PDF's /Ff bits of text fields).
 */
public enum NativeFormTextFlags {
    MULTI_LINE(1 << 12),
    PASSWORD(1 << 13),
    DO_NOT_SPELL_CHECK(1 << 22),
    DO_NOT_SCROLL(1 << 23),
    RICH_TEXT(1 << 25);

    /** The flag's bit in the field's /Ff entry. */
    public final int fieldFlag;

    NativeFormTextFlags(int fieldFlag) {
        this.fieldFlag = fieldFlag;
    }
}
