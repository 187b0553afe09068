// Stand-in for the PDF kit's native full-text document library (its search index, not available): indexes nothing and reports no results.
package com.pspdfkit.internal.jni;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.document.library.IndexingObserverWrapper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

public final class NativeDocumentLibrary {

    private boolean saveReversedText;

    private NativeDocumentLibrary() {
    }

    /** The second and third arguments are always passed as null by the kit; their types aren't known here. */
    @Nullable
    public static NativeDocumentLibrary create(@NonNull String path, @Nullable Object unused1, @Nullable Object unused2,
            @NonNull NativeThreadPriority priority, @Nullable String tokenizerName, @NonNull NativeFTSVersion version) {
        return new NativeDocumentLibrary();
    }

    /** SQLite's full-text tokenizers. */
    @NonNull
    public static String porterTokenizerName() {
        return "porter";
    }

    @NonNull
    public static String unicodeTokenizerName() {
        return "unicode61";
    }

    public void addIndexingObserver(@NonNull IndexingObserverWrapper observer) {
    }

    public void removeIndexingObserver(@NonNull IndexingObserverWrapper observer) {
    }

    public void clearAllIndexes() {
    }

    public void enqueueDocumentDescriptors(@NonNull ArrayList<NativeLibraryDocumentDescriptor> descriptors, @NonNull EnumSet<NativeEnqueueOptions> options) {
    }

    /** The second argument is always passed as null by the kit; its type isn't known here. */
    public void enqueueDocuments(@NonNull ArrayList<NativeDocument> documents, @Nullable Object unused, @Nullable ArrayList<byte[]> metadata,
            @NonNull EnumSet<NativeEnqueueOptions> options) {
    }

    @NonNull
    public NativeDocumentLibraryIndexStatusProgress indexStatus(@NonNull String documentUid) {
        return new NativeDocumentLibraryIndexStatusProgress(NativeDocumentLibraryIndexStatus.NOT_INDEXED, 0);
    }

    @NonNull
    public ArrayList<String> indexedUids() {
        return new ArrayList<>();
    }

    @Nullable
    public byte[] metadataForUid(@NonNull String documentUid) {
        return null;
    }

    @NonNull
    public ArrayList<String> queuedUids() {
        return new ArrayList<>();
    }

    public boolean saveReversedText() {
        return saveReversedText;
    }

    public void setSaveReversedText(boolean saveReversedText) {
        this.saveReversedText = saveReversedText;
    }

    public boolean isIndexing() {
        return false;
    }

    public void removeDocuments(@NonNull ArrayList<String> documentUids) {
    }

    /** Completes at once with no pages found. */
    public void query(@NonNull NativeDocumentLibraryQuery query, @NonNull NativeDocumentLibraryQueryResultHandler resultHandler) {
        resultHandler.successHandler(query, new HashMap<>());
    }

    public int indexedUidCount() {
        return 0;
    }

    public void cancelAllPreviewTextOperations() {
    }
}
