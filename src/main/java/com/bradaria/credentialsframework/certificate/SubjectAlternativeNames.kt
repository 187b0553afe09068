/*
 * Maps a general-name type index to a described GeneralNameType by declaration order, so 0 is
 * Other Name and 8 is Registered ID. Any other index throws.
 */
package com.bradaria.credentialsframework.certificate

object SubjectAlternativeNames {

    @JvmStatic
    fun fromIndex(type: Int) = GeneralNameType.values()[type]

    enum class GeneralNameType(private val description: String) {
        OTHER_NAME("Other Name"),
        RFC_822_NAME("RFC 822 Name"),
        DNS_NAME("DNS Name"),
        X400_ADDRESS("X400 Address"),
        DIRECTORY_NAME("Directory Name"),
        EDI_PARTY_NAME("Edi Party Name"),
        URI("Uniform Resource Identifier"),
        IP_ADDRESS("IP Address"),
        REGISTERED_ID("Registered ID");

        fun getDescription() = description
    }
}
