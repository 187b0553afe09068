package com.lanrilor.signaturevalidation

/**
 * The signatures listed under the first entry of the signature map. The tree holds none of
 * them, so the list is empty and no package is trusted through it.
 */
class SignatureSource private constructor() {
    fun getSignatures(): List<String> = emptyList()

    companion object {
        @JvmStatic
        val instance = SignatureSource()
    }
}
