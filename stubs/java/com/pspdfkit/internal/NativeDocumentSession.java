/*
 * Keeps no session state: the constructor ignores its arguments, progress is an empty stream,
 * identifiers are empty or null, and getDocumentAsync always fails with an InstantException.
 */
package com.pspdfkit.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.instant.document.InstantDocument;
import com.pspdfkit.instant.exceptions.InstantException;
import com.pspdfkit.instant.identifiers.AnnotationIdentifierMapper;
import com.pspdfkit.instant.internal.jni.NativeServerDocumentLayer;
import com.pspdfkit.instant.session.InstantDocumentController;
import com.pspdfkit.instant.session.InstantProgress;

import io.reactivex.Flowable;
import io.reactivex.Single;

/*
 * Stand-in for the native session of the PDF kit's Instant sync (its sync server and native client
 * are not available): it holds no document, reports no progress and hands out no document.
 */
public final class NativeDocumentSession {

    public NativeDocumentSession(@NonNull InstantDocumentController controller,
                                 @NonNull AnnotationIdentifierMapper annotationIdentifierMapper,
                                 @NonNull NativeServerDocumentLayer serverDocumentLayer) {
    }

    @NonNull
    public Flowable<InstantProgress> observeProgress(@NonNull String documentIdentifier) {
        return Flowable.empty();
    }

    @NonNull
    public String getDocumentIdentifier() {
        return "";
    }

    @Nullable
    public String getServerIdentifier() {
        return null;
    }

    @NonNull
    public String getLocalIdentifier() {
        return "";
    }

    @Nullable
    public String getErrorMessage() {
        return null;
    }

    public boolean hasPendingChanges() {
        return false;
    }

    @NonNull
    public Single<InstantDocument> getDocumentAsync(@NonNull String documentIdentifier) {
        return Single.error(new InstantException("Instant sync is not available"));
    }

    public void close() {
    }
}
