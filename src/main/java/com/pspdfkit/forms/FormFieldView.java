/*
 * Passes the field's form index and native field unchanged to the shared form-element base.
 */
package com.pspdfkit.forms;

import com.pspdfkit.internal.jni.NativeFormField;

/**
 * Represents text form fields.
 */
public class FormFieldView extends FormElement {

    FormFieldView(int index, NativeFormField nativeFormField) {
        super(index, nativeFormField);
    }
}
