package com.bradaria.credentialsframework.certificate

/**
 * Maps an extended key usage OID of an X.509 certificate to a named usage.
 */
object ExtendedKeyUsage {

    /**
     * Returns null for an OID that is not one of the known usages.
     */
    @JvmStatic
    fun fromOid(oid: String): ExtendedKeyUsageType? = ExtendedKeyUsageType.values().find { it.oid == oid }

    enum class ExtendedKeyUsageType(val oid: String) {
        TLS_WEB_SERVER_AUTH("1.3.6.1.5.5.7.3.1"),
        TLS_WEB_CLIENT_AUTH("1.3.6.1.5.5.7.3.2"),
        CODE_SIGNING("1.3.6.1.5.5.7.3.3"),
        EMAIL_PROTECTION("1.3.6.1.5.5.7.3.4"),
        TIME_STAMPING("1.3.6.1.5.5.7.3.8"),
        OCSP_SIGNING("1.3.6.1.5.5.7.3.9"),
        SMART_CARD_LOGON("1.3.6.1.4.1.311.20.2.2"),
        ANY_EXTENDED_KEY_USAGE("2.5.29.37.0")
    }
}
