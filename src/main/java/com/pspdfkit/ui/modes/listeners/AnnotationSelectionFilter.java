package com.pspdfkit.ui.modes.listeners;

import com.pspdfkit.forms.FormField;

/**
 * Default check for a {@link FormListeners.FormElementListener} that accepts every form field.
 */
public final class AnnotationSelectionFilter {

    /**
     * Always returns true regardless of the listener or field passed.
     */
    public static boolean accept(FormListeners.FormElementListener controller, FormField formField) {
        return true;
    }
}
