package com.pspdfkit.forms;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.WidgetAnnotation;
import com.pspdfkit.internal.NativeFormFieldWrapper;
import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.internal.jni.NativeFormChoiceFlags;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Represents the base class of choice form elements.
 */
public abstract class AbstractChoiceFormElement extends FormField {

    AbstractChoiceFormElement(@NonNull AbstractChoiceFormField formField, @NonNull WidgetAnnotation annotation) {
        super(formField, annotation);
    }

    @NonNull
    protected EnumSet<NativeFormChoiceFlags> getChoiceFlags() {
        // Flags are read from the native field on every call, so they are never cached here.
        final NativeFormFieldWrapper formFieldWrapper = getFormField().getNativeFormFieldWrapper();
        return formFieldWrapper.getChoiceFlags();
    }

    @NonNull
    @Override
    public AbstractChoiceFormField getFormField() {
        return (AbstractChoiceFormField) super.getFormField();
    }

    @NonNull
    public List<FormOption> getOptions() {
        return getFormField().getOptions();
    }

    /**
     * @return Indexes of currently selected options, if any.
     */
    @NonNull
    public List<Integer> getSelectedIndexes() {
        // Read from the native control each time, with no caching.
        return getNativeFormControl().getSelectedIndexes();
    }

    /**
     * If set, any change to this control’s selection shall immediately commit the change.
     */
    public boolean isCommitOnSelectionChange() {
        return getChoiceFlags().contains(NativeFormChoiceFlags.COMMIT_ON_SEL_CHANGE);
    }

    /**
     * If set, more than one of the control’s options may be selected simultaneously; otherwise, at
     * most one item may be selected at a time.
     */
    public boolean isMultiSelect() {
        return getChoiceFlags().contains(NativeFormChoiceFlags.MULTI_SELECT);
    }

    /**
     * Sets new options to a form field.
     *
     * @param options A new array of options to set. Must not be null (but it may be empty to remove all options).
     */
    public void setOptions(@NonNull List<FormOption> options) {
        // An empty list is allowed and removes all options.
        Preconditions.checkNotNull(options, "options");
        getFormField().setOptions(options);
    }

    public void setSelectedIndexes(@NonNull List<Integer> selectedIndexes) {
        Preconditions.checkNotNull(selectedIndexes, "selectedIndexes");

        // Unchanged selections skip the native write entirely, comparing list contents in order.
        if (selectedIndexes.equals(getSelectedIndexes())) {
            return;
        }

        // The native setter takes an ArrayList; other list types are copied into one first.
        if (selectedIndexes instanceof ArrayList) {
            getNativeFormControl().setSelectedIndexes((ArrayList<Integer>) selectedIndexes);
        } else {
            getNativeFormControl().setSelectedIndexes(new ArrayList<>(selectedIndexes));
        }
    }
}
