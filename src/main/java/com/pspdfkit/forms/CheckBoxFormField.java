package com.pspdfkit.forms;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.jni.NativeFormField;

import java.util.List;

/**
 * Represents check box form fields. Each {@link CheckBoxFormElement} of the field has an "Onstate" and an "Offstate".
 */
public class CheckBoxFormField extends FormElement {

    CheckBoxFormField(int index, NativeFormField nativeFormField) {
        super(index, nativeFormField);
    }

    @NonNull
    @Override
    public CheckBoxFormElement getWidget() {
        // Narrowing cast; correct only while every widget of this field is a CheckBoxFormElement.
        return (CheckBoxFormElement) super.getWidget();
    }

    @NonNull
    @Override
    public List<? extends CheckBoxFormElement> getWidgets() {
        return (List<? extends CheckBoxFormElement>) super.getWidgets();
    }

    @NonNull
    @Override
    public List<? extends CheckBoxFormElement> getKids() {
        // Kids are treated as check box elements, matching getWidgets().
        return (List<? extends CheckBoxFormElement>) super.getKids();
    }
}
