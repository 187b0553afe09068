package com.pspdfkit.forms;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.WidgetAnnotation;

import java.util.List;

/**
 * Most lookups come in pairs: a blocking call and an asynchronous version that returns a reactive
 * type.
 */
public interface InteractiveFormManager {

    /**
     * @return The form fields of the document.
     */
    @NonNull
    List<FormField> getFormFields();

    /**
     * @return All form fields of the document.
     */
    @NonNull
    List<FormField> getAllFormFields();

    /**
     * @return The form field with a matching name, or {@code null} if none exists.
     */
    @Nullable
    FormField getFormFieldByName(@NonNull String name);

    /**
     * Retrieves a form field for a particular widget.
     *
     * @return The field or null if none is found for the annotation.
     */
    @Nullable
    FormField getFormFieldForAnnotation(@NonNull WidgetAnnotation widgetAnnotation);

    // region Form listeners
    /**
     * @see FormEventListeners.CheckBoxFormFieldListener
     */
    void addCheckBoxToggleListener(@NonNull FormEventListeners.CheckBoxFormFieldListener listener);

    /**
     * @see FormEventListeners.CheckBoxFormFieldListener
     */
    void removeCheckBoxToggleListener(@NonNull FormEventListeners.CheckBoxFormFieldListener listener);

    /**
     * @see FormEventListeners.TextFormFieldListener
     */
    void addFormFieldValueListener(@NonNull FormEventListeners.TextFormFieldListener listener);

    /**
     * @see FormEventListeners.TextFormFieldListener
     */
    void removeFormFieldValueListener(@NonNull FormEventListeners.TextFormFieldListener listener);

    /**
     * @see FormEventListeners.ChoiceFormFieldListener
     */
    void addChoiceFormListener(@NonNull FormEventListeners.ChoiceFormFieldListener listener);

    /**
     * @see FormEventListeners.ChoiceFormFieldListener
     */
    void removeChoiceFormListener(@NonNull FormEventListeners.ChoiceFormFieldListener listener);

    /**
     * @return Whether there are unsaved changes.
     */
    boolean hasUnsavedChanges();

    /**
     * @see FormEventListeners.FormResetListener
     */
    void addFormResetListener(@NonNull FormEventListeners.FormResetListener listener);

    /**
     * @see FormEventListeners.FormResetListener
     */
    void removeFormResetListener(@NonNull FormEventListeners.FormResetListener listener);

    // endregion

    // region Adding/Removing/Modifying form elements

    /**
     * Adds a new form element to the document.
     *
     * @param name A name for the form element.
     * @param option The initial option.
     * @return The new form element.
     */
    @NonNull
    <T extends FormOptionBase> FormElement createFormElement(@NonNull String name, @NonNull T option);

    /**
     * Asynchronous version of createFormElement.
     * @see #createFormElement(String, FormOptionBase)
     */
    @NonNull
    <T extends FormOptionBase> io.reactivex.Single<FormElement> createFormElementAsync(@NonNull String name, @NonNull T option);

    /**
     * Adds a new choice form element to the document.
     *
     * @param name A name for the form element.
     * @param options The options to add to the new choice form element.
     * @return The new choice form element.
     */
    @NonNull
    <T extends FormOptionBase> FormElement createChoiceFormElement(@NonNull String name, @NonNull List<T> options);

    /**
     * Asynchronous version of createChoiceFormElement.
     * @see #createChoiceFormElement(String, List)
     */
    @NonNull
    <T extends FormOptionBase> io.reactivex.Single<FormElement> createChoiceFormElementAsync(@NonNull String name, @NonNull List<T> options);

    /**
     * Retrieves a form element for a particular name.
     *
     * @return The form element or null if none is found for the name.
     */
    @Nullable
    FormElement getFormElementByName(@NonNull String name);

    /**
     * Asynchronous version of getFormElementByName.
     * @see #getFormElementByName(String)
     */
    @NonNull
    io.reactivex.Maybe<FormElement> getFormElementByNameAsync(@NonNull String name);

    /**
     * Returns all form elements in the document.
     */
    @NonNull
    List<FormElement> getFormElements();

    /**
     * Asynchronous version of getFormElements.
     * @see #getFormElements()
     */
    @NonNull
    io.reactivex.Single<List<FormElement>> getFormElementsAsync();

    /**
     * Adds a listener for added and removed form elements.
     */
    void addFormElementListener(@NonNull FormEventListeners.FormElementListener listener);

    /**
     * Remove the form element listener.
     */
    void removeFormElementListener(@NonNull FormEventListeners.FormElementListener listener);

    // endregion


    // region Asynchronous variants

    /**
     * Asynchronous version of getFormFields.
     * @see #getFormFields()
     */
    @NonNull
    io.reactivex.Single<List<FormField>> getFormFieldsAsync();

    /**
     * Asynchronous version of getAllFormFields.
     * @see #getAllFormFields()
     */
    @NonNull
    io.reactivex.Single<List<FormField>> getAllFormFieldsAsync();

    /**
     * Asynchronous version of getFormFieldByName.
     * @see #getFormFieldByName(String)
     */
    @NonNull
    io.reactivex.Maybe<FormField> getFormFieldByNameAsync(@NonNull String name);

    /**
     * Asynchronous version of getFormFieldForAnnotation.
     * @see #getFormFieldForAnnotation(WidgetAnnotation)
     */
    @NonNull
    io.reactivex.Maybe<FormField> getFormFieldForAnnotationAsync(@NonNull WidgetAnnotation widgetAnnotation);

    // endregion
}
