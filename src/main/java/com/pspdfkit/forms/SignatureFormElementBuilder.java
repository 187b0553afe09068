/*
 * Carries page and bounding box configuration for a new signature widget and, when asked, wraps a
 * given field and widget annotation in a SignatureFormElement. Unlike the check box, combo box and
 * text builders, it applies no initial value, selection or flags, and it supplies no default field
 * name.
 */
package com.pspdfkit.forms;

import android.graphics.RectF;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Configuration for creating a signature form element of a {@link SignatureFormField}. */
public class SignatureFormElementBuilder extends FormOptionBase {

    SignatureFormElementBuilder(@NonNull Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    FormField createFormElement(
            @NonNull FormElement formField, @NonNull com.pspdfkit.annotations.WidgetAnnotation widgetAnnotation) {
        // The cast expects a field made for the SIGNATURE type reported below; any other field
        // type throws ClassCastException.
        final SignatureFormField signatureFormField = (SignatureFormField) formField;
        final SignatureFormElement formElement = new SignatureFormElement(signatureFormField, widgetAnnotation);
        // Records the new element on this configuration before it is returned.
        setFormElement(formElement);
        return formElement;
    }

    @NonNull
    @Override
    FormType getFormType() {
        return FormType.SIGNATURE;
    }

    @Nullable
    @Override
    String getDefaultFieldName(int formIndex) {
        // Null here means no generated default name is offered for signature fields.
        return null;
    }

    /** Builder for a {@link SignatureFormElementBuilder}. */
    public static class Builder extends FormOptionBase.Builder {

        public Builder(@IntRange(from = 0) int pageIndex, @NonNull RectF boundingBox) {
            super(pageIndex, boundingBox);
        }

        /** @return A new instance of {@link SignatureFormElementBuilder} using the parameters of this builder. */
        @NonNull
        @Override
        public SignatureFormElementBuilder build() {
            return new SignatureFormElementBuilder(this);
        }

        @NonNull
        @Override
        protected FormOptionBase.Builder self() {
            return this;
        }
    }
}
