package com.pspdfkit.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.WidgetAnnotation;
import com.pspdfkit.forms.FormElement;
import com.pspdfkit.forms.FormField;

import io.reactivex.Maybe;

/**
 * Gives access to a document's form: its fields by name and the widget of an annotation.
 */
public interface FormProvider {

    @Nullable
    FormElement getFormElementWithFullyQualifiedName(@NonNull String fullyQualifiedName);

    @Nullable
    FormField getFormFieldForAnnotation(@NonNull WidgetAnnotation annotation);

    @NonNull
    Maybe<FormField> getFormFieldForAnnotationAsync(@NonNull WidgetAnnotation annotation);
}
