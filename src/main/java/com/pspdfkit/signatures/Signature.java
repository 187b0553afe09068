package com.pspdfkit.signatures;

/**
 * A stored hand-written signature, as kept by a SignatureStorage.
 */
public class Signature {
}
