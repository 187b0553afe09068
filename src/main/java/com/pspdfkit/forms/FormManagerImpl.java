/*
 * Builds the document's form elements lazily from the native document's fields and answers lookups
 * by fully qualified name, by widget annotation, and by page plus object number. The first lookup
 * of any kind triggers the build under the instance lock, and every lookup then scans the cached
 * list linearly. Only native signature fields become elements. Each gets one widget annotation per
 * native widget, attached to the document under that widget's object number.
 */
package com.pspdfkit.forms;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.WidgetAnnotation;
import com.pspdfkit.internal.FormProvider;
import com.pspdfkit.internal.InternalAnnotationProvider;
import com.pspdfkit.internal.NativeFormDocument;
import com.pspdfkit.internal.jni.NativeFormField;

import io.reactivex.Maybe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The document's form: builds the field objects, with their widget annotations, from the native fields once, on
 * first use.
 */
class FormManagerImpl implements FormProvider, InternalAnnotationProvider {

    @NonNull private final NativeFormDocument document;
    /**
     * Null until the first lookup, and set only once the whole list has been built.
     */
    @Nullable private List<FormElement> formElements;

    FormManagerImpl(@NonNull NativeFormDocument document) {
        this.document = document;
    }

    @NonNull
    private synchronized List<FormElement> getFormElements() {
        // The list is filled in a local and published only at the end, so a read failure leaves
        // the field null and the next call tries again.
        if (formElements == null) {
            List<FormElement> elements = new ArrayList<>();
            try {
                List<NativeFormField> nativeFields = document.getNativeDocument().getFormFields();
                for (int i = 0; i < nativeFields.size(); i++) {
                    NativeFormField nativeField = nativeFields.get(i);
                    // Fields that are not signature fields get no element, so the i passed on is
                    // the field's position among all native fields, not in this list: with a text
                    // field first and a signature field second, the signature field gets 1.
                    if (nativeField.isSignatureField()) {
                        SignatureFormField field = new SignatureFormField(document, i, nativeField);
                        for (NativeFormField.Widget widget : nativeField.getWidgets()) {
                            WidgetAnnotation annotation = new WidgetAnnotation(widget.pageIndex, widget.bounds);
                            annotation.attachToDocument(document, widget.objectNumber);
                            new SignatureFormElement(field, annotation);
                        }
                        elements.add(field);
                    }
                }
            } catch (IOException e) {
                // Read failures surface as an unchecked exception from whichever lookup triggered
                // the build.
                throw new IllegalStateException("The document's form can't be read.", e);
            }
            formElements = elements;
        }
        return formElements;
    }

    @Nullable
    @Override
    public FormElement getFormElementWithFullyQualifiedName(@NonNull String fullyQualifiedName) {
        for (FormElement element : getFormElements()) {
            if (element.getFullyQualifiedName().equals(fullyQualifiedName)) {
                return element;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public FormField getFormFieldForAnnotation(@NonNull WidgetAnnotation annotation) {
        for (FormElement element : getFormElements()) {
            for (FormField widget : element.getWidgets()) {
                // Compares identity, so only annotation objects made by this build match; an equal
                // but separate object does not.
                if (widget.getAnnotation() == annotation) {
                    return widget;
                }
            }
        }
        return null;
    }

    /** The widget annotation on the page under the object number. */
    @Nullable
    @Override
    public Annotation getAnnotation(int pageIndex, int objectNumber) {
        for (FormElement element : getFormElements()) {
            for (FormField widget : element.getWidgets()) {
                Annotation annotation = widget.getAnnotation();
                if (annotation.getPageIndex() == pageIndex && annotation.getNativeObjectId() == objectNumber) {
                    return annotation;
                }
            }
        }
        return null;
    }

    @NonNull
    @Override
    public Maybe<FormField> getFormFieldForAnnotationAsync(@NonNull WidgetAnnotation annotation) {
        // Runs the lookup only when subscribed, on the subscribing thread; a null result completes
        // the Maybe empty instead of emitting.
        return Maybe.fromCallable(() -> getFormFieldForAnnotation(annotation));
    }
}
