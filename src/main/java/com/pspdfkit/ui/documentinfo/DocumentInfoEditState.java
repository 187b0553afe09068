package com.pspdfkit.ui.documentinfo;

/**
 * Provides access to the state of the editable document info fields.
 *
 */
public interface DocumentInfoEditState {

    /**
     * @return true if all fields are in a valid state and document can be saved.
     */
    boolean isValid();

    /**
     * @return true if some of the fields have been changed.
     */
    boolean hasUnsavedChanges();
}
