package com.pspdfkit.forms;

import android.graphics.RectF;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.NativeFormFieldWrapper;
import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.internal.jni.NativeFormTextFlags;

import java.util.EnumSet;

/** Configuration for creating a text form element. */
public class TextFormElementBuilder extends FormOptionBase {

    private final @Nullable String value;
    private final @Nullable String richText;
    private final @IntRange(from = 0) int maxLength;
    private final @NonNull EnumSet<NativeFormTextFlags> textFlags;

    private TextFormElementBuilder(Builder builder) {
        super(builder);

        this.value = builder.value;
        this.richText = builder.richText;
        // Copying the flags means later builder changes do not affect built instances.
        this.textFlags = EnumSet.copyOf(builder.textFlags);
        this.maxLength = builder.maxLength;
    }

    @NonNull
    @Override
    FormField createFormElement(
            @NonNull FormElement formField, @NonNull com.pspdfkit.annotations.WidgetAnnotation widgetAnnotation) {
        final TextFormField textFormField = (TextFormField) formField;
        final TextFormElement formElement = new TextFormElement(textFormField, widgetAnnotation);
        setFormElement(formElement);

        // Null values are skipped, leaving the native default untouched.
        if (value != null) {
            formElement.setValue(value);
        }

        if (richText != null) {
            formElement.setRichText(richText);
        }

        final NativeFormFieldWrapper wrapper = formElement.getFormField().getNativeFormFieldWrapper();

        // Flags and the maximum length are always written, even when they hold their defaults.
        wrapper.setTextFlags(textFlags);
        // A maxLength of 0 is passed as-is, since the builder never stores negative values.
        wrapper.getNativeFormControl().setMaxLength(maxLength);

        return formElement;
    }

    @NonNull
    @Override
    FormType getFormType() {
        return FormType.TEXT;
    }

    @Nullable
    @Override
    String getDefaultFieldName(int formIndex) {
        return null;
    }

    /**
     * @return Maximum allowed text length in characters.
     */
    public @IntRange(from = 0) int getMaxLength() {
        return maxLength;
    }

    /**
     * @return The form element values as text with rich text format.
     */
    @Nullable
    public String getRichText() {
        return richText;
    }

    /**
     * @return The form element values as plain text.
     */
    @Nullable
    public String getValue() {
        return value;
    }

    /**
     * @return Whether new text lines are allowed to be entered.
     */
    public boolean isMultiLine() {
        return textFlags.contains(NativeFormTextFlags.MULTI_LINE);
    }

    /**
     * @return Whether the field contains password, and should be rendered like one in the document.
     */
    public boolean isPassword() {
        return textFlags.contains(NativeFormTextFlags.PASSWORD);
    }

    /**
     * @return Whether spell checking is enabled for this field.
     */
    public boolean isSpellCheckEnabled() {
        // Spell checking is on unless the DO_NOT_SPELL_CHECK flag is set, so the default is
        // enabled.
        return !textFlags.contains(NativeFormTextFlags.DO_NOT_SPELL_CHECK);
    }

    /** Builder for a {@link TextFormElementBuilder}. */
    public static class Builder extends FormOptionBase.Builder {

        @Nullable String value;
        @Nullable String richText;
        /**
         * Defaults to 0 when setMaxLength is never called.
         */
        @IntRange(from = 0) int maxLength;
        final @NonNull EnumSet<NativeFormTextFlags> textFlags = EnumSet.noneOf(NativeFormTextFlags.class);

        public Builder(@IntRange(from = 0) int pageIndex, @NonNull RectF boundingBox) {
            super(pageIndex, boundingBox);
        }

        /** @return A new instance of {@link TextFormElementBuilder} using the parameters of this builder. */
        @NonNull
        @Override
        public TextFormElementBuilder build() {
            return new TextFormElementBuilder(this);
        }

        /** Maximum allowed text length in characters. Negative values are treated as 0. */
        @NonNull
        public Builder setMaxLength(@IntRange(from = 0) int maxLength) {
            // Clamps negative input; for example, -5 becomes 0.
            this.maxLength = maxLength < 0 ? 0 : maxLength;
            return this;
        }

        /** If set, new text lines are allowed to be entered. Otherwise it is just a single line. */
        @NonNull
        public Builder setMultiLine(boolean multiLine) {
            Preconditions.setFlag(textFlags, NativeFormTextFlags.MULTI_LINE, multiLine);
            return this;
        }

        /** If set, the field contains password, and should be rendered like one in the document. */
        @NonNull
        public Builder setPassword(boolean password) {
            Preconditions.setFlag(textFlags, NativeFormTextFlags.PASSWORD, password);
            return this;
        }

        /**
         * Sets the rich text of this form field.
         *
         * @param richText A string of the rich text value. If set to <code>null</code>, will disable rich text as a
         *     whole.
         */
        @NonNull
        public Builder setRichText(@Nullable String richText) {
            this.richText = richText;
            // The RICH_TEXT flag follows whether rich text is set, so clearing the text also
            // clears the flag.
            Preconditions.setFlag(textFlags, NativeFormTextFlags.RICH_TEXT, richText != null);

            return this;
        }

        /** Sets whether the text of this field may scroll. */
        @NonNull
        public Builder setScrollable(boolean scrollable) {
            // The stored flag is inverted: scrollable true clears DO_NOT_SCROLL.
            Preconditions.setFlag(textFlags, NativeFormTextFlags.DO_NOT_SCROLL, !scrollable);
            return this;
        }

        /**
         * Sets whether spell checking is performed on this form field.
         */
        @NonNull
        public Builder setSpellCheckEnabled(boolean spellCheckEnabled) {
            // The stored flag is inverted: enabled true clears DO_NOT_SPELL_CHECK.
            Preconditions.setFlag(textFlags, NativeFormTextFlags.DO_NOT_SPELL_CHECK, !spellCheckEnabled);
            return this;
        }

        /** Sets the plain text value of this form field. */
        @NonNull
        public Builder setValue(@Nullable String value) {
            this.value = value;
            return this;
        }

        @NonNull
        @Override
        protected FormOptionBase.Builder self() {
            return this;
        }
    }
}
