package com.pspdfkit.forms;

/**
 * Kinds of form elements.
 */
public enum FormType {
    PUSHBUTTON,
    RADIOBUTTON,
    CHECKBOX,
    TEXT,
    COMBOBOX,
    LISTBOX,
    SIGNATURE,
    UNKNOWN
}
