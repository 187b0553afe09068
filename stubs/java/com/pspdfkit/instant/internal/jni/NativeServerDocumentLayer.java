package com.pspdfkit.instant.internal.jni;

/*
 * Stand-in for the native server layer of the PDF kit's Instant sync (its sync server and native
 * client are not available): only the type the document controller takes.
 */
public class NativeServerDocumentLayer {
}
