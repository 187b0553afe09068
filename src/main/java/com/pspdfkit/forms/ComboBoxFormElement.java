package com.pspdfkit.forms;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.WidgetAnnotation;

/**
 * Represents a single combo box form element of a {@link ComboBoxFormField}.
 */
public class ComboBoxFormElement extends AbstractChoiceFormElement {

    ComboBoxFormElement(@NonNull ComboBoxFormField formField, @NonNull WidgetAnnotation annotation) {
        super(formField, annotation);
    }

    @NonNull
    @Override
    public FormType getFormType() {
        return FormType.COMBOBOX;
    }

    /**
     * Sets a custom value, one that need not be among the options; the combo box must be editable.
     */
    public void setCustomText(@NonNull String customText) {
        getNativeFormControl().setValue(customText);
    }
}
