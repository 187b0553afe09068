package com.pspdfkit.forms;

import android.graphics.RectF;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

/** Configuration for creating a check box form element of a {@link CheckBoxFormField}. */
public class CheckBoxFormElementBuilder extends FormOptionBase {
    private final boolean selected;

    CheckBoxFormElementBuilder(Builder builder) {
        super(builder);

        this.selected = builder.selected;
    }

    @NonNull
    @Override
    FormField createFormElement(
            @NonNull FormElement formField, @NonNull com.pspdfkit.annotations.WidgetAnnotation widgetAnnotation) {
        final CheckBoxFormField formBase = (CheckBoxFormField) formField;
        // Registered with setFormElement before select() or deselect() so the state change applies
        // to a tracked element.
        final FormField formElement = new CheckBoxFormElement(formBase, widgetAnnotation);
        setFormElement(formElement);

        // The state is always written, so the result never depends on the widget's previous state.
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
        return FormType.CHECKBOX;
    }

    @NonNull
    @Override
    String getDefaultFieldName(int formIndex) {
        // For example, formIndex 7 gives "CheckBox-7".
        return "CheckBox-" + formIndex;
    }

    /**
     * @return Whether the check box is selected in the form.
     */
    public boolean isSelected() {
        return selected;
    }

    /** Builder for a {@link CheckBoxFormElementBuilder}. */
    public static class Builder extends FormOptionBase.Builder {

        /**
         * Check boxes default to unselected.
         */
        boolean selected = false;

        public Builder(@IntRange(from = 0) int pageIndex, @NonNull RectF boundingBox) {
            super(pageIndex, boundingBox);
        }

        /** @return A new instance of {@link CheckBoxFormElementBuilder} using the parameters of this builder. */
        @NonNull
        @Override
        public CheckBoxFormElementBuilder build() {
            return new CheckBoxFormElementBuilder(this);
        }

        /** If set, this control is not in its selected state. */
        @NonNull
        public CheckBoxFormElementBuilder.Builder unselected() {
            this.selected = false;
            return this;
        }

        /** If set, this control is in its selected state. */
        @NonNull
        public CheckBoxFormElementBuilder.Builder selected() {
            this.selected = true;
            return this;
        }

        @NonNull
        @Override
        protected FormOptionBase.Builder self() {
            return this;
        }
    }
}
