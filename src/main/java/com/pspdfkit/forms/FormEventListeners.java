package com.pspdfkit.forms;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import java.util.List;

/**
 * This interface contains a number of form event listeners an application can register.
 */
public interface FormEventListeners {
    /**
     * Each nested listener is added and removed through the matching pair of methods on
     * InteractiveFormManager.
     */
    interface FormResetListener {

        /**
         * Called when the form fields are reset.
         */
        @UiThread
        void onReset();
    }

    interface FormElementListener {

        /** Called when a new form element is added. */
        @UiThread
        void onFieldAdded(@NonNull FormElement formElement, @NonNull FormField field);


        /** Called when a form element is removed. */
        @UiThread
        void onFieldRemoved(@NonNull FormElement formElement);


    }

    /**
     * Reports only the new boolean value; a listener that needs the previous state has to keep it
     * itself.
     */
    interface CheckBoxFormFieldListener {
        /**
         * Called when the value of a checkbox form field changes.
         *
         * @param formElement The checkbox form element.
         * @param formField The form field that contains <code>formElement</code>.
         * @param newValue New value for the form field.
         */
        @UiThread
        void onCheckedChanged(@NonNull FormElement formElement, @NonNull FormField formField, boolean newValue);
    }

    /**
     * onTextChanged fires for any value change, while onTextEntered covers changes entered
     * manually; the value passed to either may be null.
     */
    interface TextFormFieldListener {
        /**
         * Called whenever the value has changed.
         */
        @UiThread
        void onTextChanged(@NonNull TextFormField textFormField, @NonNull TextFormElement textFormElement, @Nullable String value);

        /**
         * Called when a change has been entered manually.
         */
        @UiThread
        void onTextEntered(@NonNull TextFormField textFormField, @NonNull TextFormElement textFormElement, @Nullable String value);

        /**
         * Called when the current selection changes.
         */
        @UiThread
        void onSelectionChanged(@NonNull TextFormField textFormField, @NonNull TextFormElement textFormElement, @IntRange(from = 0) int selectionIndex);
    }

    /**
     * A change can be reported either as one selected value, which may be null, or as the full
     * list of selected indexes.
     */
    interface ChoiceFormFieldListener {

        /**
         * Called when the selected value has changed.
         */
        @UiThread
        void onValueSelected(@NonNull AbstractChoiceFormField formField,
                             @NonNull AbstractChoiceFormElement formElement, @Nullable String value);

        /**
         * Called when the set of selected indexes has changed.
         */
        @UiThread
        void onIndexesSelected(@NonNull AbstractChoiceFormField formField,
                               @NonNull AbstractChoiceFormElement formElement,
                               @NonNull List<Integer> selectedIndexes);
    }
}
