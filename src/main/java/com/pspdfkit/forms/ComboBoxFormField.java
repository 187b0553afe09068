package com.pspdfkit.forms;

import com.pspdfkit.internal.jni.NativeFormField;

/**
 * Represents combo box form fields: a choice field shown as a drop-down list, optionally with a user editable text box.
 */
public class ComboBoxFormField extends AbstractChoiceFormField {

    ComboBoxFormField(int index, NativeFormField nativeFormField) {
        super(index, nativeFormField);
    }
}
