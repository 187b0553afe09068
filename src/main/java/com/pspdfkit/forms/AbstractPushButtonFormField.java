package com.pspdfkit.forms;

import com.pspdfkit.internal.jni.NativeFormField;

/**
 * Represents the base class of push button form fields.
 *
 * @see PushButtonFormField
 */
public abstract class AbstractPushButtonFormField extends FormElement {
    /**
     * Package-private; the index and native field come from the document's form loading.
     */
    AbstractPushButtonFormField(int index, NativeFormField nativeFormField) {
        super(index, nativeFormField);
    }
}
