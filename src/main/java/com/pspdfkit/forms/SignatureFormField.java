package com.pspdfkit.forms;

import androidx.annotation.NonNull;

import com.pspdfkit.exceptions.InvalidPSPDFKitLicenseException;
import com.pspdfkit.internal.LicenseManager;
import com.pspdfkit.internal.NativeFormDocument;
import com.pspdfkit.internal.jni.NativeFormField;
import com.pspdfkit.signatures.DigitalSignatureInfo;

import io.reactivex.Completable;

import java.util.List;

/**
 * Represents a signature form field.
 */
public class SignatureFormField extends FormElement {

    @NonNull
    private DigitalSignatureInfo digitalSignatureInfo;

    SignatureFormField(@NonNull NativeFormDocument formDocument, int index, @NonNull NativeFormField nativeFormField) {
        super(index, nativeFormField);
        // The info is created once here, and removeDigitalSignature() replaces it later.
        this.digitalSignatureInfo = new DigitalSignatureInfo(formDocument, index, nativeFormField);
    }

    /**
     * Removes digital signature information from the form field asynchronously.
     */
    public Completable removeDigitalSignatureAsync() {
        // The license check runs right away on the calling thread, not when the Completable is
        // subscribed.
        if (!LicenseManager.getInstance().isDigitalSignatureEnabled()) {
            throw new InvalidPSPDFKitLicenseException(
                    "Removing digital signature information of a form field requires the digital signature feature in your"
                            + " license.");
        }

        // The deferred action checks the license again before removing.
        return Completable.fromAction(this::removeDigitalSignature);
    }

    /**
     * Returns all the widgets that are displaying the content of this form field.
     *
     * @return Widget annotations associated to this signature.
     */
    @NonNull
    @Override
    public List<? extends SignatureFormElement> getWidgets() {
        return (List<? extends SignatureFormElement>) super.getWidgets();
    }

    /**
     * Retrieves digital signature information.
     *
     * @return Information about the current signature.
     */
    @NonNull
    public DigitalSignatureInfo getDigitalSignatureInfo() {
        // Throws when the feature is not licensed, even though the info object already exists.
        if (!LicenseManager.getInstance().isDigitalSignatureEnabled()) {
            throw new InvalidPSPDFKitLicenseException(
                    "Retrieving digital signature information of a form field requires the digital signature feature in your"
                            + " license.");
        }

        return digitalSignatureInfo;
    }

    /**
     * Removes digital signature information from the form field.
     */
    public void removeDigitalSignature() {
        if (!LicenseManager.getInstance().isDigitalSignatureEnabled()) {
            throw new InvalidPSPDFKitLicenseException(
                    "Removing digital signature information of a form field requires the digital signature feature in your"
                            + " license.");
        }

        // The native signature is removed first, then the cached info is replaced so later reads
        // reflect the change.
        getNativeFormFieldWrapper().getNativeFormField().removeDigitalSignature();

        // Replace the signature info with a new one derived from the previous one.
        digitalSignatureInfo = new DigitalSignatureInfo(digitalSignatureInfo);
    }
}
