package com.pspdfkit.signatures;

/**
 * Outcome of a signing operation, by name the same as the native signer status.
 */
public enum SigningStatus {
    SIGNED,
    ERROR_UNKNOWN,
    ERROR_NOT_A_SIGNATURE_FIELD,
    ERROR_ALREADY_SIGNED,
    ERROR_DOCUMENT_NOT_SAVED,
    ERROR_INVALID_CERTIFICATE,
    ERROR_SIGNING_DATA,
    ERROR_WRITING_DOCUMENT
}
