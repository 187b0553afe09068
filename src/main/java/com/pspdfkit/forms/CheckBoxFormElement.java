package com.pspdfkit.forms;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.WidgetAnnotation;

/**
 * Represents a single "Offstate" or "Onstate" of a check box form field.
 */

public class CheckBoxFormElement extends FormField {

    CheckBoxFormElement(@NonNull CheckBoxFormField formField, @NonNull WidgetAnnotation annotation) {
        super(formField, annotation);
    }

    @NonNull
    @Override
    public FormType getFormType() {
        return FormType.CHECKBOX;
    }

    @NonNull
    @Override
    public CheckBoxFormField getFormField() {
        return (CheckBoxFormField) super.getFormField();
    }
}
