package com.pspdfkit.ui.signatures;

/*
 * Stand-in for the PDF kit's ink-signature picker dialog (its renderer UI, not rebuilt): only the
 * callback types the signature actions take.
 */
public final class SignaturePicker {

    private SignaturePicker() {
    }

    public interface SignaturePickerListener {
    }

    public interface SignatureSelectionCallback {
    }
}
