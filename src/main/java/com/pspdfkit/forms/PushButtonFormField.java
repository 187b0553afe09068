/*
 * Narrows the widget accessors of a push button field so callers get PushButtonFormElement
 * instances without casting; the field adds no state of its own.
 */
package com.pspdfkit.forms;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.jni.NativeFormField;

import java.util.List;

/**
 * Represents push button form fields.
 */
public class PushButtonFormField extends AbstractPushButtonFormField {

    PushButtonFormField(int index, NativeFormField nativeFormField) {
        super(index, nativeFormField);
    }

    @NonNull
    @Override
    public List<? extends PushButtonFormElement> getWidgets() {
        // The generic cast is unchecked, so a wrong element type would only fail when an item is
        // read.
        return (List<? extends PushButtonFormElement>) super.getWidgets();
    }

    @NonNull
    @Override
    public PushButtonFormElement getWidget() {
        return (PushButtonFormElement) super.getWidget();
    }
}
