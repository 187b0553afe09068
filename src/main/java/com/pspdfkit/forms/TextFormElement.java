package com.pspdfkit.forms;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.WidgetAnnotation;

/**
 * Represents a single text form element of a {@link TextFormField}.
 */
public class TextFormElement extends FormField {

    TextFormElement(@NonNull TextFormField formField, @NonNull WidgetAnnotation annotation) {
        super(formField, annotation);
    }

    @NonNull
    @Override
    public FormType getFormType() {
        return FormType.TEXT;
    }

    /** Sets the field's value as plain text. */
    public void setValue(@NonNull String value) {
        getNativeFormControl().setValue(value);
    }

    /** Sets the field's value as rich text. */
    public void setRichText(@NonNull String richText) {
        getNativeFormControl().setRichTextValue(richText);
    }
}
