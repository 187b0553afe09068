package com.lanrilor.signaturevalidation

/**
 * Base64-encoded public signing keys of the anchor apps. The tree holds none of them, so no
 * anchor app passes the signature check.
 */
object SignatureKeys {
    @JvmField
    val ANCHOR_APP_KEYS: List<String> = emptyList()
}
