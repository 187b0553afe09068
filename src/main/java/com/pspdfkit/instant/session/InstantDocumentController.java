/*
 * Owns one NativeDocumentSession, created in the package-private constructor from an annotation
 * identifier mapper and a server document layer, with this controller passed in. Every public
 * method works through that session. Identifiers, the error message, pending changes, progress
 * streams and document loading are plain delegations. getDocument waits on the Single from
 * getDocumentObservable instead of returning it.
 */
package com.pspdfkit.instant.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.instant.document.InstantDocument;
import com.pspdfkit.instant.identifiers.AnnotationIdentifierMapper;
import com.pspdfkit.instant.internal.jni.NativeServerDocumentLayer;
import com.pspdfkit.internal.NativeDocumentSession;

import io.reactivex.Flowable;
import io.reactivex.Single;

public final class InstantDocumentController {

    @NonNull
    private final NativeDocumentSession session;

    InstantDocumentController(@NonNull AnnotationIdentifierMapper annotationIdentifierMapper,
                              @NonNull NativeServerDocumentLayer serverDocumentLayer) {
        // The session is created once and held for the controller's lifetime. Every other method
        // here reads through it.
        this.session = new NativeDocumentSession(this, annotationIdentifierMapper, serverDocumentLayer);
    }

    /**
     * Observes the progress for the document with the given identifier.
     */
    @SuppressWarnings("unused")
    @NonNull
    public synchronized Flowable<InstantProgress> observeProgress(@NonNull String documentIdentifier) {
        // Only this method is synchronized, so concurrent progress subscriptions are serialized on
        // the controller's lock.
        return session.observeProgress(documentIdentifier);
    }

    @NonNull
    public String getDocumentIdentifier() {
        return session.getDocumentIdentifier();
    }

    @NonNull
    public NativeDocumentSession getSession() {
        return session;
    }

    /**
     * Returns the identifier of the server if available or null.
     */
    @SuppressWarnings("unused")
    @Nullable
    public String getServerIdentifier() {
        return session.getServerIdentifier();
    }

    /**
     * Returns the local identifier of this document.
     */
    @NonNull
    public String getLocalIdentifier() {
        return session.getLocalIdentifier();
    }

    @SuppressWarnings("unused")
    @Nullable
    public String getErrorMessage() {
        return session.getErrorMessage();
    }

    /**
     * Returns whether there are pending changes.
     */
    public boolean hasPendingChanges() {
        return session.hasPendingChanges();
    }

    @NonNull
    public InstantDocument getDocument(@NonNull String documentIdentifier) {
        // blockingGet waits for the Single and rethrows its error, so calling this on the UI
        // thread stalls it until the document loads.
        return getDocumentObservable(documentIdentifier).blockingGet();
    }

    @NonNull
    public Single<InstantDocument> getDocumentObservable(@NonNull String documentIdentifier) {
        return session.getDocumentAsync(documentIdentifier);
    }

    /**
     * Closes the one session that every method here depends on.
     */
    public void close() {
        session.close();
    }
}
