/*
 * Holds an immutable label and value pair. It is built either from caller strings, which are
 * null-checked, or from a native option. Equality and hashing use both strings.
 */
package com.pspdfkit.forms;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.internal.jni.NativeFormOption;

/**
 * FormOption defines a value coupled with a label to present to the user.
 */
@SuppressWarnings("unused")
public class FormOption {

    @NonNull
    private final String value;

    @NonNull
    private final String label;

    /**
     * The label comes first and the value second, so swapping the arguments silently stores the
     * wrong strings.
     */
    public FormOption(@NonNull String label, @NonNull String value) {
        Preconditions.checkNotNull(label, "label");
        Preconditions.checkNotNull(value, "value");

        this.label = label;
        this.value = value;
    }

    @NonNull
    public String getLabel() {
        return label;
    }

    @NonNull
    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FormOption)) {
            return false;
        }

        FormOption that = (FormOption) o;

        return value.equals(that.value) && label.equals(that.label);
    }

    @Override
    public int hashCode() {
        // Hashes the value, then the label, using the same fields as equals, so equal options hash
        // alike.
        int result = value.hashCode();
        result = 31 * result + label.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "FormOption{" +
                "value='" + value + '\'' +
                ", label='" + label + '\'' +
                '}';
    }

    /**
     * This package-private path copies both strings straight from the native option.
     */
    FormOption(@NonNull NativeFormOption option) {
        this.value = option.getValue();
        this.label = option.getLabel();
    }
}
