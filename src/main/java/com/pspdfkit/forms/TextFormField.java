package com.pspdfkit.forms;

import com.pspdfkit.internal.jni.NativeFormField;

/**
 * Represents text form fields.
 */
public class TextFormField extends FormElement {

    TextFormField(int index, NativeFormField nativeFormField) {
        super(index, nativeFormField);
    }
}
