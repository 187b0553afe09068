package com.pspdfkit.forms;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.WidgetAnnotation;

/**
 * Represents the base class of push button form elements.
 */
public abstract class AbstractPushButtonFormElement extends FormField {

    /**
     * Package-private so that only push button fields in this package can create elements.
     */
    AbstractPushButtonFormElement(@NonNull AbstractPushButtonFormField formField, @NonNull WidgetAnnotation annotation) {
        super(formField, annotation);
    }
}
