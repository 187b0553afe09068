/*
 * Typed view of a radio button field whose accessors only narrow the superclass results to
 * RadioButtonFormElement, so the group's widget and kids can be read without casts.
 */
package com.pspdfkit.forms;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.jni.NativeFormField;

import java.util.List;

/**
 * Represents radio button form fields.
 */
public class RadioButtonFormField extends FormElement {

    RadioButtonFormField(int index, NativeFormField nativeFormField) {
        super(index, nativeFormField);
    }

    @NonNull
    @Override
    public RadioButtonFormElement getWidget() {
        return (RadioButtonFormElement) super.getWidget();
    }

    @NonNull
    @Override
    public List<? extends RadioButtonFormElement> getWidgets() {
        // Unchecked generic cast; a non-radio element in the list would fail only when read.
        return (List<? extends RadioButtonFormElement>) super.getWidgets();
    }

    @NonNull
    @Override
    public List<? extends RadioButtonFormElement> getKids() {
        return (List<? extends RadioButtonFormElement>) super.getKids();
    }
}
