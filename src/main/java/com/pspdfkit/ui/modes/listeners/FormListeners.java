package com.pspdfkit.ui.modes.listeners;

/**
 * The listeners of form editing that the selection filters are asked on behalf of.
 */
public final class FormListeners {

    private FormListeners() {
    }

    /** Listens to the selection of form elements. */
    public interface FormElementListener {
    }

    /** Listens to the selection of form fields. */
    public interface FormFieldListener {
    }
}
