/*
 * Exposes one widget of a radio button field: its export value is read from the native form
 * control at this element's index, and its sibling widgets come from the parent field.
 */
package com.pspdfkit.forms;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.WidgetAnnotation;

import java.util.List;

/**
 * Represents a single "Offstate" or "Onstate" of a radio button form field.
 */

public class RadioButtonFormElement extends FormField {

    RadioButtonFormElement(@NonNull RadioButtonFormField formField, @NonNull WidgetAnnotation annotation) {
        super(formField, annotation);
    }

    @NonNull
    @Override
    public FormType getFormType() {
        return FormType.RADIOBUTTON;
    }

    @Nullable
    public String getExportValue() {
        // May return null; the lookup is keyed by getIndex().
        return getNativeFormControl().getExportValue(getIndex());
    }

    @NonNull
    @Override
    public RadioButtonFormField getFormField() {
        return (RadioButtonFormField) super.getFormField();
    }

    @NonNull
    public List<RadioButtonFormElement> getWidgets() {
        // The parent field's widget list is returned under an unchecked cast to radio button
        // elements.
        return (List<RadioButtonFormElement>) getFormField().getWidgets();
    }
}
