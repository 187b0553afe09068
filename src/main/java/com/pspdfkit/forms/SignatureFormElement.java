package com.pspdfkit.forms;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.InkAnnotation;
import com.pspdfkit.annotations.WidgetAnnotation;
import com.pspdfkit.internal.InternalAnnotationProvider;
import com.pspdfkit.internal.NativeFormDocument;
import com.pspdfkit.internal.jni.NativeFormField;
import com.pspdfkit.signatures.DigitalSignatureInfo;

import java.util.ArrayList;

/**
 * Represents a single signature form element.
 */
public class SignatureFormElement extends FormField {

    SignatureFormElement(@NonNull SignatureFormField formField, @NonNull WidgetAnnotation annotation) {
        super(formField, annotation);
    }

    /**
     * @return Form element type.
     */
    @NonNull
    @Override
    public FormType getFormType() {
        return FormType.SIGNATURE;
    }

    @NonNull
    @Override
    public SignatureFormField getFormField() {
        return (SignatureFormField) super.getFormField();
    }

    /**
     * Finds an ink signature that is positioned over the signature field.
     *
     * @return An ink signature component of the field, if exists.
     */
    @Nullable
    public InkAnnotation findOverlappingInkSignature() {
        // A detached annotation has no document, so there is nothing to search and the result is
        // null.
        NativeFormDocument document = getAnnotation().getInternal().getInternalDocument();
        if (document == null) {
            return null;
        }

        // Find all IDs first.
        NativeFormField nativeFormField = getFormField().getNativeFormFieldWrapper().getNativeFormField();
        // Asks the native field for ink annotations overlapping this widget, identified by its
        // native object ID.
        ArrayList<Integer> inkIds =
                nativeFormField.getOverlappingInkSignatureIds(getAnnotation().getNativeObjectId());

        if (!inkIds.isEmpty()) {
            // Take the first one.
            int firstInkId = inkIds.get(0);
            // The lookup uses this widget's page; an annotation that is not ink yields null.
            Annotation inkSignature = ((InternalAnnotationProvider) document.getAnnotationProvider())
                    .getAnnotation(getAnnotation().getPageIndex(), firstInkId);
            return inkSignature instanceof InkAnnotation ? (InkAnnotation) inkSignature : null;
        }

        // No ink signatures under the field.
        return null;
    }

    /**
     * Finds an ink signature that is positioned over the signature field, asynchronously.
     *
     * @return An ink signature component of the field, emitted asynchronously.
     */
    @Nullable
    public io.reactivex.Maybe<InkAnnotation> getOverlappingInkSignatureAsync() {
        NativeFormDocument document = getAnnotation().getInternal().getInternalDocument();
        // Without a document an empty stream completes at once instead of emitting null.
        if (document == null) {
            return io.reactivex.Maybe.empty();
        }

        // Runs the synchronous search on the document's scheduler; an empty result is emitted as
        // null.
        return io.reactivex.Maybe.fromCallable(this::findOverlappingInkSignature).subscribeOn(document.getScheduler(5));
    }

    /**
     * Obtains digital signature information.
     *
     * @return Information object.
     */
    @NonNull
    public DigitalSignatureInfo getDigitalSignatureInfo() {
        return getFormField().getDigitalSignatureInfo();
    }

    /**
     * Returns whether the field has been signed.
     *
     * @return Whether the field has been signed.
     */
    public boolean isSigned() {
        // Throws InvalidPSPDFKitLicenseException when the digital signature feature is missing
        // from the license, like getDigitalSignatureInfo().
        return getFormField().getDigitalSignatureInfo().isSigned();
    }
}
