package com.pspdfkit.internal.jni;

/*
 * Stand-in for the PDF kit's native core (not available as a library): the flags of a choice
 * form field the kit's Java layer reads (the PDF's /Ff bits of list and combo boxes).
 */
public enum NativeFormChoiceFlags {
    MULTI_SELECT,
    COMMIT_ON_SEL_CHANGE,
    EDIT,
    DO_NOT_SPELL_CHECK
}
