/*
 * Maps a key-usage bit index to a described KeyUsageType by declaration order, so 0 is Digital
 * Signature and 8 is Decipher Only. Any other index throws.
 */
package com.bradaria.credentialsframework.certificate

object KeyUsage {

    @JvmStatic
    fun fromIndex(type: Int) = KeyUsageType.values()[type]

    enum class KeyUsageType(private val description: String) {
        DIGITAL_SIGNATURE("Digital Signature"),
        NON_REPUDIATION("Non Repudiation"),
        KEY_ENCIPHERMENT("Key Encipherment"),
        DATA_ENCIPHERMENT("Data Encipherment"),
        KEY_AGREEMENT("Key Agreement"),
        KEY_CERT_SIGN("Key Certificate Sign"),
        CRL_SIGN("CRL Sign"),
        ENCIPHER_ONLY("Encipher Only"),
        DECIPHER_ONLY("Decipher Only");

        fun getDescription() = description
    }
}
