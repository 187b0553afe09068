// Stand-in for the PDF kit's native core (not available): the indexing states of a document in the full-text library.
package com.pspdfkit.internal.jni;

public enum NativeDocumentLibraryIndexStatus {
    NOT_INDEXED,
    QUEUED,
    INDEXING,
    INDEXED
}
