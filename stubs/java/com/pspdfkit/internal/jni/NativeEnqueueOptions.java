package com.pspdfkit.internal.jni;

/*
 * Stand-in for the PDF kit's native core (not available as a library): what the native document
 * library leaves out when it indexes a document.
 */
public enum NativeEnqueueOptions {
    IGNORE_ANNOTATIONS,
    IGNORE_DOCUMENT_TEXT
}
