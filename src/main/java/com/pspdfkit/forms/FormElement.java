package com.pspdfkit.forms;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.NativeFormFieldWrapper;
import com.pspdfkit.internal.jni.NativeFormField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the form's fields: a named field of the document with its widgets on the pages.
 */
public abstract class FormElement {

    private final int index;
    @NonNull private final NativeFormFieldWrapper nativeFormFieldWrapper;
    @NonNull private final List<FormField> widgets = new ArrayList<>();

    FormElement(int index, @NonNull NativeFormField nativeFormField) {
        this.index = index;
        this.nativeFormFieldWrapper = new NativeFormFieldWrapper(nativeFormField);
    }

    /** Index of the field in its document's form. */
    public int getIndex() {
        return index;
    }

    @NonNull
    public NativeFormFieldWrapper getNativeFormFieldWrapper() {
        return nativeFormFieldWrapper;
    }

    @NonNull
    public NativeFormFieldWrapper getInternal() {
        return nativeFormFieldWrapper;
    }

    @NonNull
    public String getFullyQualifiedName() {
        return nativeFormFieldWrapper.getNativeFormField().getFullyQualifiedName();
    }

    void addWidget(@NonNull FormField widget) {
        synchronized (widgets) {
            widgets.add(widget);
        }
    }

    @NonNull
    public List<? extends FormField> getWidgets() {
        synchronized (widgets) {
            return Collections.unmodifiableList(new ArrayList<>(widgets));
        }
    }

    /** The field's kids are its widgets. */
    @NonNull
    public List<? extends FormField> getKids() {
        return getWidgets();
    }

    /** The first widget, or null for a field shown nowhere. */
    @Nullable
    public FormField getWidget() {
        List<? extends FormField> all = getWidgets();
        return all.isEmpty() ? null : all.get(0);
    }

    @Nullable
    public FormField getFormElement() {
        return getWidget();
    }
}
