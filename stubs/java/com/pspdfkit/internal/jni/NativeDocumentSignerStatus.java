package com.pspdfkit.internal.jni;

/*
 * Stand-in for the PDF kit's native core (not available as a library): only the members the
 * kit's Java layer calls.
 */
public enum NativeDocumentSignerStatus {
    SIGNED,
    ERROR_UNKNOWN,
    ERROR_NOT_A_SIGNATURE_FIELD,
    ERROR_ALREADY_SIGNED,
    ERROR_DOCUMENT_NOT_SAVED,
    ERROR_INVALID_CERTIFICATE,
    ERROR_SIGNING_DATA,
    ERROR_WRITING_DOCUMENT
}
