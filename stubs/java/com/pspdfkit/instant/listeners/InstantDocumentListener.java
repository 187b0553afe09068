package com.pspdfkit.instant.listeners;

import androidx.annotation.NonNull;

import com.pspdfkit.instant.document.InstantDocument;
import com.pspdfkit.instant.document.InstantDocumentState;
import com.pspdfkit.instant.exceptions.InstantException;

/*
 * Stand-in for the listener of the PDF kit's Instant sync (its sync server and native client are
 * not available): the callbacks the kit's own adapter implements; nothing calls them.
 */
public interface InstantDocumentListener {
    void onDocumentStateChanged(@NonNull InstantDocument document, @NonNull InstantDocumentState documentState);

    void onDocumentCorrupted(@NonNull InstantDocument document);

    void onDocumentInvalidated(@NonNull InstantDocument document);

    void onSyncStarted(@NonNull InstantDocument document);

    void onSyncFinished(@NonNull InstantDocument document);

    void onSyncError(@NonNull InstantDocument document, @NonNull InstantException exception);

    void onAuthenticationFinished(@NonNull InstantDocument document, @NonNull String status);

    void onAuthenticationFailed(@NonNull InstantDocument document, @NonNull InstantException exception);
}
