package com.pspdfkit.internal.jni;

/*
 * Stand-in for the PDF kit's native core (not available as a library): only the members the
 * kit's Java layer calls.
 */
public enum NativeFilterSubtype {
    ADOBE_PKCS7_DETACHED,
    ADOBE_PKCS7_SHA1,
    ETSI_CADES_DETACHED
}
