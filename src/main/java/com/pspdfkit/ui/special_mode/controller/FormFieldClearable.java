package com.pspdfkit.ui.special_mode.controller;

/**
 * Allows to clear a form field.
 */
public interface FormFieldClearable
{
    /**
     * @return true if form field can be cleared
     */
    boolean canClearFormField();

    /**
     * Clears the form field.
     *
     * @return whether the form field was cleared.
     */
    boolean clearFormField();

}
