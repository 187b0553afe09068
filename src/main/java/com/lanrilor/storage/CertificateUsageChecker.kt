package com.lanrilor.storage

import java.security.cert.CertificateParsingException
import java.security.cert.X509Certificate

/**
 * Tells what a certificate may be used for, from its key usage bits and extended key usages; the
 * certificate store records one usage row for each check that holds.
 */
object CertificateUsageChecker {

    private const val CLIENT_AUTH = "1.3.6.1.5.5.7.3.2"
    private const val EMAIL_PROTECTION = "1.3.6.1.5.5.7.3.4"
    private const val SMARTCARD_LOGON = "1.3.6.1.4.1.311.20.2.2"

    // key usage bits: 0 digitalSignature, 1 nonRepudiation, 2 keyEncipherment, 3 dataEncipherment, 4 keyAgreement
    private fun keyUsage(certificate: X509Certificate, bit: Int): Boolean =
        certificate.keyUsage?.let { it.size > bit && it[bit] } ?: false

    @Throws(CertificateParsingException::class)
    fun isAuthenticationCertificate(certificate: X509Certificate): Boolean {
        val extendedUsages = certificate.extendedKeyUsage
            ?: return keyUsage(certificate, 0) && !keyUsage(certificate, 1)
        return extendedUsages.contains(CLIENT_AUTH) || extendedUsages.contains(SMARTCARD_LOGON)
    }

    fun isEncryptionCertificate(certificate: X509Certificate): Boolean =
        keyUsage(certificate, 2) || keyUsage(certificate, 3) || keyUsage(certificate, 4)

    @Throws(CertificateParsingException::class)
    fun isSigningCertificate(certificate: X509Certificate): Boolean =
        keyUsage(certificate, 1) ||
            (keyUsage(certificate, 0) && certificate.extendedKeyUsage?.contains(EMAIL_PROTECTION) == true)
}
