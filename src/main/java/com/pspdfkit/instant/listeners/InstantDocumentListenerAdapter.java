/*
 * Gives each of the eight InstantDocumentListener callbacks an empty body. A subclass overrides
 * only the events it needs, and every other event is ignored.
 */
package com.pspdfkit.instant.listeners;

import androidx.annotation.NonNull;

import com.pspdfkit.instant.document.InstantDocument;
import com.pspdfkit.instant.document.InstantDocumentState;
import com.pspdfkit.instant.exceptions.InstantException;

public class InstantDocumentListenerAdapter implements InstantDocumentListener {

    @Override public void onDocumentStateChanged(@NonNull InstantDocument document, @NonNull InstantDocumentState documentState) {}

    @Override public void onDocumentCorrupted(@NonNull InstantDocument document) {}

    @Override public void onDocumentInvalidated(@NonNull InstantDocument document) {}

    @Override public void onSyncStarted(@NonNull InstantDocument document) {}

    @Override public void onSyncFinished(@NonNull InstantDocument document) {}

    /**
     * Sync errors are dropped with no effect unless a subclass overrides this method.
     */
    @Override public void onSyncError(@NonNull InstantDocument document, @NonNull InstantException exception) {}

    @Override public void onAuthenticationFinished(@NonNull InstantDocument document, @NonNull String status) {}

    /**
     * Failed authentication is likewise ignored by default, so subclasses that must react to it
     * have to override this.
     */
    @Override public void onAuthenticationFailed(@NonNull InstantDocument document, @NonNull InstantException exception) {}
}
