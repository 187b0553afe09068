/*
 * Decides server trust by pinning: the certificate at a chosen chain position must have a SHA-256
 * hash of its encoded public key equal to one of the given pins, and each certificate below it
 * must be signed by the next one up and be within its validity dates.
 */
package com.vmware.chameleon.http

import android.annotation.SuppressLint
import android.util.Base64
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class PublicKeyPinningTrustManager(base64EncodedPins: Array<String>, private val pinIndex: Int = 0) : X509TrustManager {
    /**
     * Each pin is decoded once here and can only match if it decodes to the 32 bytes of a SHA-256
     * digest.
     */
    val pins: List<ByteArray> = base64EncodedPins.map { Base64.decode(it, Base64.NO_WRAP) }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        if (chain == null || chain.isEmpty()) {
            throw CertificateException("server certificate chain is empty")
        }
        // An index past the end, such as 2 for a two-certificate chain, rejects the connection.
        if (pinIndex < 0 || pinIndex >= chain.size) {
            throw CertificateException("server certificate chain has no certificate at pin index $pinIndex")
        }
        val certificate = chain[pinIndex]
        val messageDigest = MessageDigest.getInstance("SHA-256")
        // The encoded public key does not change when a certificate is reissued with the same key,
        // so the pin still matches.
        val digest = messageDigest.digest(certificate.publicKey.encoded)
        if (pins.none { digest.contentEquals(it) }) {
            throw CertificateException("certificate does not match any pins")
        }
        // Every certificate below the pinned one must be signed by its successor in the chain
        try {
            // With pinIndex 2 and chain [leaf, intermediate, root], the leaf is verified with the
            // intermediate's key and the intermediate with the root's; certificates above the pin
            // are not examined.
            for (i in 0 until pinIndex) {
                chain[i].verify(chain[i + 1].publicKey)
            }
            for (i in 0..pinIndex) {
                chain[i].checkValidity()
            }
        } catch (e: CertificateException) {
            throw e
        } catch (e: GeneralSecurityException) {
            throw CertificateException("certificate chain is not signed by the pinned certificate", e)
        }
    }

    @SuppressLint("TrustAllX509TrustManager")
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // client certificates not needed
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()

}
