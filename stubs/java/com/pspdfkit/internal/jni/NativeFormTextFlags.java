package com.pspdfkit.internal.jni;

/*
 * Stand-in for the PDF kit's native core (not available as a library): the flags of a text
 * form field the kit's Java layer writes (the PDF's /Ff bits of text fields).
 */
public enum NativeFormTextFlags {
    MULTI_LINE,
    PASSWORD,
    DO_NOT_SPELL_CHECK,
    DO_NOT_SCROLL,
    RICH_TEXT
}
