package com.pspdfkit.callbacks;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Callbacks related to document signing.
 */
public interface DocumentSigningListener {

    /**
     * Called when a document has been signed.
     */
    void onDocumentSigned(@NonNull Uri signedDocumentUri);

    /**
     * Called when an error occurred during the signing process.
     */
    void onDocumentSigningError(@Nullable Throwable exception);

    /**
     * Called when the user cancelled the signing process.
     */
    void onSigningCancelled();
}
