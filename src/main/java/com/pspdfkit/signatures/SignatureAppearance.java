package com.pspdfkit.signatures;

/**
 * Appearance of a digital signature on the page. The signers only pass it on to the native layer.
 */
public class SignatureAppearance {
}
