package com.pspdfkit.ui.modes.listeners;

import com.pspdfkit.forms.FormField;

/**
 * Default check for a {@link FormListeners.FormFieldListener} that accepts every form field.
 */
public final class FormFieldSelectionFilter {

    /**
     * Always returns true, so no form field is filtered out.
     */
    public static boolean accept(FormListeners.FormFieldListener controller, FormField formField) {
        return true;
    }
}
