package com.pspdfkit.forms;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.WidgetAnnotation;
import com.pspdfkit.internal.jni.NativeFormControl;

/**
 * Base of the form's widgets: one field's appearance on a page, backed by a widget annotation.
 */
public abstract class FormField {

    @NonNull private final FormElement formField;
    @NonNull private final WidgetAnnotation annotation;

    FormField(@NonNull FormElement formField, @NonNull WidgetAnnotation annotation) {
        this.formField = formField;
        this.annotation = annotation;
        formField.addWidget(this);
    }

    @NonNull
    public FormElement getFormField() {
        return formField;
    }

    @NonNull
    public WidgetAnnotation getAnnotation() {
        return annotation;
    }

    /** The value side of the widget's field (options, selection, export values). */
    @NonNull
    protected NativeFormControl getNativeFormControl() {
        return formField.getNativeFormFieldWrapper().getNativeFormControl();
    }

    /** Index of this widget among its field's widgets. */
    public int getIndex() {
        return formField.getWidgets().indexOf(this);
    }

    /** Switches this widget's button on: the field takes the widget's export value. */
    public void select() {
        getNativeFormControl().setButtonValue(getNativeFormControl().getExportValue(getIndex()));
    }

    /** Switches the widget's button field off. */
    public void deselect() {
        getNativeFormControl().setButtonValue(null);
    }

    @NonNull
    public abstract FormType getFormType();
}
