package com.pspdfkit.instant.document;

/*
 * Stand-in for the sync state of an Instant document (the PDF kit's sync server and native client
 * are not available): only the type its listeners take.
 */
public enum InstantDocumentState {
}
