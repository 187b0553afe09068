/*
 * Holds two static methods that take a picker listener and a signature, one with a changed flag
 * and one with a selection callback; both bodies are empty.
 */
package com.pspdfkit.ui.signatures;

import com.pspdfkit.signatures.Signature;

public final class SignatureActions {

    public static void notifySignatureChanged(SignaturePicker.SignaturePickerListener signatureStorageOperation, Signature signature, boolean signatureChanged) {
    }

    public static void notifySignatureStored(SignaturePicker.SignaturePickerListener signatureStorageOperation,
                                             Signature signature,
                                             SignaturePicker.SignatureSelectionCallback callback
    ) {
    }
}
