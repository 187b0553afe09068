package com.pspdfkit.forms;

import android.graphics.RectF;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

/** Configuration for creating a radio button form element of a {@link RadioButtonFormField}. */
public class RadioButtonFormElementBuilder extends FormOptionBase {
    private final boolean selected;

    RadioButtonFormElementBuilder(Builder builder) {
        super(builder);

        this.selected = builder.selected;
    }

    @NonNull
    @Override
    FormField createFormElement(
            @NonNull FormElement formField, @NonNull com.pspdfkit.annotations.WidgetAnnotation widgetAnnotation) {
        final RadioButtonFormField radioButtonFormField = (RadioButtonFormField) formField;
        // The element is registered with setFormElement before its state is changed, so select()
        // and deselect() act on a registered element.
        final FormField formElement = new RadioButtonFormElement(radioButtonFormField, widgetAnnotation);
        setFormElement(formElement);

        // Both branches are explicit so the native state always matches the builder, even when the
        // widget starts out selected.
        if (selected) {
            formElement.select();
        } else {
            formElement.deselect();
        }

        return formElement;
    }

    @NonNull
    @Override
    FormType getFormType() {
        return FormType.RADIOBUTTON;
    }

    @NonNull
    @Override
    String getDefaultFieldName(int formIndex) {
        // For example, formIndex 3 gives "RadioButton-3".
        return "RadioButton-" + formIndex;
    }

    /**
     * @return Whether the radio button is selected in the form.
     */
    public boolean isSelected() {
        return selected;
    }

    /** Builder for a {@link RadioButtonFormElementBuilder}. */
    public static class Builder extends FormOptionBase.Builder {

        /**
         * Radio buttons default to unselected unless selected() is called.
         */
        boolean selected = false;

        public Builder(@IntRange(from = 0) int pageIndex, @NonNull RectF boundingBox) {
            super(pageIndex, boundingBox);
        }

        /** @return A new instance of {@link RadioButtonFormElementBuilder} using the parameters of this builder. */
        @NonNull
        @Override
        public RadioButtonFormElementBuilder build() {
            return new RadioButtonFormElementBuilder(this);
        }

        /** If set, this control is not in its selected state. */
        @NonNull
        public Builder unselected() {
            this.selected = false;
            return this;
        }

        /** If set, this control is in its selected state. */
        @NonNull
        public Builder selected() {
            this.selected = true;
            return this;
        }

        /**
         * Returns this builder so chained base-class setters keep working on the subclass.
         */
        @NonNull
        @Override
        protected FormOptionBase.Builder self() {
            return this;
        }
    }
}
