package com.pspdfkit.internal.jni;

/*
 * Stand-in for the PDF kit's native core (not available as a library): one option of a choice
 * form field, as the kit's Java layer reads it.
 */
public final class NativeFormOption {
    private final String label;
    private final String value;

    public NativeFormOption(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
