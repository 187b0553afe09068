package com.pspdfkit.forms;

import android.graphics.RectF;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.internal.jni.NativeFormChoiceFlags;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/** Configuration for creating a combo box form element of a {@link ComboBoxFormField}. */
public class ComboBoxFormElementBuilder extends FormOptionBase {

    private final @Nullable String customText;
    private final @Nullable List<FormOption> options;
    private final @Nullable Integer selectedIndex;
    private final @NonNull EnumSet<NativeFormChoiceFlags> choiceFlags;

    ComboBoxFormElementBuilder(Builder builder) {
        super(builder);

        this.selectedIndex = builder.selectedIndex;
        this.customText = builder.customText;
        // The list is shared with the builder; setOptions stored it as an unmodifiable view.
        this.options = builder.options;
        // The flag set is copied, but createFormElement may still add EDIT to this instance's
        // copy.
        this.choiceFlags = EnumSet.copyOf(builder.choiceFlags);
    }

    @NonNull
    @Override
    FormField createFormElement(
            @NonNull FormElement formField, @NonNull com.pspdfkit.annotations.WidgetAnnotation widgetAnnotation) {
        final ComboBoxFormField comboBoxFormField = (ComboBoxFormField) formField;
        final ComboBoxFormElement element = new ComboBoxFormElement(comboBoxFormField, widgetAnnotation);
        setFormElement(element);

        // Options are set before the selection so the selected index can refer to them.
        if (options != null) {
            element.setOptions(options);
        }

        // Set the custom text and set the choice flags accordingly.
        if (customText != null) {
            // EDIT is forced whenever custom text exists, so the flags are written before the
            // custom text is applied.
            choiceFlags.add(NativeFormChoiceFlags.EDIT);
            element.getFormField().getNativeFormFieldWrapper().setChoiceFlags(choiceFlags);
            element.setCustomText(customText);
        } else {
            element.getFormField().getNativeFormFieldWrapper().setChoiceFlags(choiceFlags);
        }

        // The single index is wrapped in a list; setSelectedIndexes skips the write when it
        // matches the current selection.
        if (selectedIndex != null) {
            element.setSelectedIndexes(Collections.singletonList(selectedIndex));
        }

        return element;
    }

    @NonNull
    @Override
    FormType getFormType() {
        return FormType.COMBOBOX;
    }

    @Nullable
    @Override
    String getDefaultFieldName(int formIndex) {
        return null;
    }

    /**
     * @return The custom value of the form field. The form field should be an editable combo box.
     */
    @Nullable
    public String getCustomText() {
        return customText;
    }

    /**
     * @return A list of form options for the form field.
     */
    @Nullable
    public List<FormOption> getOptions() {
        return options;
    }

    /**
     * @return The selected index for the form field.
     */
    @Nullable
    public Integer getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * @return Whether the combo box field has a user editable ability.
     */
    public boolean isEditable() {
        return choiceFlags.contains(NativeFormChoiceFlags.EDIT);
    }

    /**
     * @return If set, more than one of the control’s options may be selected simultaneously; otherwise, at most one item may
     *     be selected at a time.
     */
    public boolean isMultiSelect() {
        return choiceFlags.contains(NativeFormChoiceFlags.MULTI_SELECT);
    }

    /** Builder for a {@link ComboBoxFormElementBuilder}. */
    public static class Builder extends FormOptionBase.Builder {

        @Nullable String customText;
        @Nullable List<FormOption> options;
        @Nullable Integer selectedIndex;
        /**
         * The flags start empty: not editable, single select, spell checking on.
         */
        final @NonNull EnumSet<NativeFormChoiceFlags> choiceFlags = EnumSet.noneOf(NativeFormChoiceFlags.class);

        public Builder(@IntRange(from = 0) int pageIndex, @NonNull RectF boundingBox) {
            super(pageIndex, boundingBox);
        }

        /** @return A new instance of {@link ComboBoxFormElementBuilder} using the parameters of this builder. */
        @NonNull
        @Override
        public ComboBoxFormElementBuilder build() {
            return new ComboBoxFormElementBuilder(this);
        }

        /**
         * Sets the custom text(value) of the form field.
         *
         * <p>Custom text setting will enable editing of the combo box automatically.
         */
        @NonNull
        public Builder setCustomText(@Nullable String customText) {
            this.customText = customText;
            if (customText != null) {
                // If combobox value is custom, it should be editable.
                setEditable(true);
            }
            return this;
        }

        /** If set, the combo box field has a user editable text box. Disabling it clears the custom text. */
        @NonNull
        public Builder setEditable(boolean editable) {
            Preconditions.setFlag(choiceFlags, NativeFormChoiceFlags.EDIT, editable);

            // Keeps the rule that a non-editable box has no custom text; the order of calls
            // decides which one applies.
            if (!editable) {
                customText = null;
            }

            return this;
        }

        /** Sets a list of form options for the form field. */
        @NonNull
        public Builder setOptions(@NonNull List<FormOption> options) {
            Preconditions.checkNotNull(options, "options");
            // Wraps the caller's list without copying it, so changes the caller makes later still
            // show through.
            this.options = Collections.unmodifiableList(options);
            return this;
        }

        /**
         * If set, more than one of the control’s options may be selected simultaneously; otherwise, at most one item may be
         * selected at a time.
         */
        @NonNull
        public Builder setMultiSelect(boolean multiSelect) {
            Preconditions.setFlag(choiceFlags, NativeFormChoiceFlags.MULTI_SELECT, multiSelect);
            return this;
        }

        /**
         * Sets the selected index for the form field.
         *
         * @param index new index or <code>null</code> to remove.
         * @return This builder.
         */
        @NonNull
        public Builder setSelectedIndex(@Nullable Integer index) {
            // Null removes the selection, and createFormElement then leaves the selection
            // untouched.
            selectedIndex = index;
            return this;
        }

        /**
         * Sets whether spell checking is performed on this form field.
         */
        @NonNull
        public Builder setSpellCheckEnabled(boolean spellCheckEnabled) {
            Preconditions.setFlag(choiceFlags, NativeFormChoiceFlags.DO_NOT_SPELL_CHECK, !spellCheckEnabled);
            return this;
        }

        @NonNull
        @Override
        protected FormOptionBase.Builder self() {
            return this;
        }
    }
}
