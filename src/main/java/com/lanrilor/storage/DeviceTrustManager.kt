/*
 * Checks server certificate chains against the certificates that CertificateManager returns,
 * optionally including certificates the device itself trusts, and reports that same set as
 * accepted issuers. The manager is looked up through Koin on every call, so each check uses its
 * current contents. Client-side checks are not supported.
 */
package com.lanrilor.storage

import com.lanrilor.sdk.certificate.CertificateManager
import com.lanrilor.util.CertificateUtils
import org.koin.java.KoinJavaComponent.get
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class DeviceTrustManager(private val includeDeviceTrustedCerts: Boolean) : X509TrustManager{

    override fun checkClientTrusted(
        chain: Array<out X509Certificate>?,
        authType: String?
    ) {
        throw UnsupportedOperationException()
    }

    override fun checkServerTrusted(
        chain: Array<out X509Certificate>?,
        authType: String?
    ) {
        // The constructor flag is inverted because getTrustedCertificates takes an exclusion flag:
        // a true includeDeviceTrustedCerts is passed on as false.
        val excludeDeviceTrusted = !includeDeviceTrustedCerts
        val trustedCertificates = get<CertificateManager>(CertificateManager::class.java).getTrustedCertificates(excludeDeviceTrusted)
        if (!(CertificateUtils().isTrusted(chain, trustedCertificates))) {
            throw CertificateException("Certificate chain not trusted")
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate?>? {
        val excludeDeviceTrusted = !includeDeviceTrustedCerts
        val acceptedIssuerCerts =
            get<CertificateManager>(CertificateManager::class.java).getTrustedCertificates(excludeDeviceTrusted)
        return acceptedIssuerCerts.toTypedArray()
    }

}
