package com.pspdfkit.signatures;

/**
 * Biometric data (pressure, timing) captured with a hand-written signature. The signers only pass
 * it on to the native layer.
 */
public class BiometricSignatureData {
}
