/*
 * Checks a server's certificate chain against public-key pins stored for the connection's host,
 * and records the certificate that first matched each pin. onConnect fills pinCache from the
 * repository for the target host and the resolved hostname. checkPinnedChain then looks up the
 * first chain certificate whose key hash is a cached pin. It checks that the pin's host fits the
 * connection and, if a certificate is already cached for that pin, compares public keys. Last, it
 * writes the matching certificate back to both the repository and the cache.
 */
package com.lanrilor.certpinning

import android.annotation.SuppressLint
import android.text.TextUtils
import com.lanrilor.certpinning.hostpinning.CertPinRepository
import com.lanrilor.storage.entity.CertificateRecord
import com.lanrilor.util.LanriLorLog
import org.koin.java.KoinJavaComponent
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale

@SuppressLint("DefaultLocale")
class PinBasedTrustManager(targetHost: String, trustSpecs: TrustSpecs) : BaseTrustManager(
    targetHost, trustSpecs
) {
    /**
     * Keyed by pin value; each entry holds the hostname the pin was loaded for and the parsed
     * stored certificate, which stays null when none is stored or it could not be parsed.
     */
    private val pinCache: MutableMap<String, Pair<String, X509Certificate?>>

    /**
     * Resolved through Koin when the object is built, so a CertPinRepository must be registered
     * before construction.
     */
    private val pinRepository: CertPinRepository = KoinJavaComponent.get(CertPinRepository::class.java)

    /**
     * Only replaces the certificate of a pin already in the cache, keeping its hostname; unknown
     * pins are ignored.
     */
    private fun updatePinCertificate(pin: String, x509Certificate: X509Certificate) {
        val pinPair = pinCache[pin]
        if (pinPair != null) {
            pinCache[pin] = Pair(pinPair.first, x509Certificate)
        }
    }

    private fun getPinCertificate(pin: String): X509Certificate? {
        val pinPair = pinCache[pin]
        return pinPair?.second
    }

    /**
     * Looks the pin up by value and takes the first record returned, or null when none exists.
     */
    private fun getPinEntity(pin: String): CertificateRecord? {
        val pins = pinRepository.getPinsByValues(pin)
        return if (pins.isNotEmpty()) pins[0] else null
    }

    /**
     * Hex of the DER-encoded public key, upper-cased so it compares with stored pins regardless of
     * case.
     */
    private fun computePin(x509Certificate: X509Certificate): String {
        return x509Certificate.publicKey.encoded.bytesToHex().uppercase(Locale.getDefault())
    }

    private fun hasPinCertificate(pin: String): Boolean {
        val pinPair = pinCache[pin]
        return pinPair?.second != null
    }

    /**
     * Does nothing when the hostname has no host record.
     */
    private fun loadPins(hostname: String) {
        val host = pinRepository.findByHostname(hostname) ?: return
        try {
            val certificateFactory = CertificateFactory.getInstance("X.509")
            val pins = pinRepository.getPinsByHostIds(host.id)
            LanriLorLog.debug(TAG, "loadCerts: loading ${pins.size} pins for host $hostname")
            for (pin in pins) {
                val bytes = pin.certificate
                var x509Certificate: X509Certificate? = null
                if (bytes != null) {
                    try {
                        x509Certificate = certificateFactory.generateCertificate(
                            ByteArrayInputStream(bytes)
                        ) as X509Certificate
                    } catch (e: CertificateException) {
                        // A certificate that fails to parse is only logged; its pin is still
                        // cached with a null certificate, so it can match but skips the key
                        // comparison.
                        LanriLorLog.error(TAG, "could not read certificate", e)
                    }
                }
                // A pin already loaded for another host is overwritten, so when onConnect loads
                // the resolved hostname second, that hostname wins for shared pins.
                pinCache[pin.pin] = hostname to x509Certificate
            }
        } catch (e: CertificateException) {
            throw RuntimeException("could not get x509 certificate factory", e)
        }
    }

    // a stored pin matches when the computed pin equals it
    private fun findMatchingPin(currentPin: String): String? {
        // Empty keys never match; among equal keys the first in insertion order is returned.
        return pinCache.keys.firstOrNull { pin -> !TextUtils.isEmpty(pin) && currentPin.equals(pin, ignoreCase = true) }
    }

    private fun savePinCertificate(pin: String, x509Certificate: X509Certificate): Boolean {
        val uppercaseHash = pin.uppercase(Locale.getDefault())
        val certificatePin = getPinEntity(uppercaseHash) ?: return false
        try {
            certificatePin.certificate = x509Certificate.encoded
            return pinRepository.updatePin(certificatePin) > 0
        } catch (e: CertificateEncodingException) {
            throw RuntimeException("could not get x509 certificate encoding", e)
        }
    }

    private fun validatePinnedKey(pin: String, x509Certificate: X509Certificate): Boolean {
        // Callers reach this only after hasPinCertificate returned true, so the cached certificate
        // is non-null here.
        val pinnedCertificate = getPinCertificate(pin)!!
        val valid = PublicKeyComparison.publicKeysEqual(x509Certificate.publicKey, pinnedCertificate.publicKey)
        if (!valid) {
            LanriLorLog.warn(TAG, "validatePinCache: public key content for pin $pin not equal")
        }
        return valid
    }

    @Throws(CertificateException::class)
    private fun verifyHostname(host: InetAddress, matchingPin: String) {
        LanriLorLog.info(TAG, "verifyHostname called for host = %s", host)
        // The reverse-resolved name is preferred; the literal address is the fallback when it is
        // empty.
        var hostname = host.hostName
        if (TextUtils.isEmpty(hostname)) {
            hostname = host.hostAddress
            LanriLorLog.warn(TAG, "verifyHostname: could not resolve host. using host address %s", hostname)
        }
        val pair = pinCache[matchingPin] ?: throw SSLPinningCertificateException(
            hostname, "no pins match hostname $hostname"
        )
        val matchingHost = pair.first
        LanriLorLog.info(TAG, "verifyHostname: using matchingHost = %s", matchingHost)
        // the pinned host has to be either the target host or the resolved hostname
        val expectedHostnameForSSLCertificate =
            matchingHost.equals(targetHost, ignoreCase = true)
        if (!matchingHost.equals(hostname, ignoreCase = true) && !expectedHostnameForSSLCertificate) {
            LanriLorLog.critical(TAG, "verifyHostname: hostname pin mismatch")
            throw SSLPinningCertificateException(hostname, "hostname pin mismatch for host $hostname")
        }
    }

    /**
     * Pins must be loaded here before checkPinnedChain runs, otherwise the cache is empty and
     * every chain fails.
     */
    override fun onConnect(host: InetAddress, port: Int) {
        loadPins(targetHost)
        if (!TextUtils.isEmpty(host.hostName) && targetHost != host.hostName) {
            loadPins(host.hostName)
        }
        super.onConnect(host, port)
    }

    @Throws(CertificateException::class)
    override fun checkPinnedChain(host: InetAddress, chain: Array<out X509Certificate>, authType: String) {
        var matchingPin: String? = null
        var x509Certificate: X509Certificate? = null
        // Walks the chain in order and stops at the first certificate whose computed pin is
        // cached.
        for (certificate in chain) {
            x509Certificate = certificate
            matchingPin = findMatchingPin(computePin(certificate))
            if (!matchingPin.isNullOrBlank()) {
                break
            }
        }
        // Without a match the loop leaves the last chain certificate in x509Certificate, so it is
        // cleared to force the failure below.
        if (matchingPin.isNullOrBlank()) {
            x509Certificate = null
        }
        if (matchingPin.isNullOrBlank() || x509Certificate == null) {
            throw CertificateException("Certificate pin match not found for $host")
        }
        LanriLorLog.debug(TAG, "Pin found for $host")
        verifyHostname(host, matchingPin)
        // The key comparison happens only once a certificate has been saved for the pin; the first
        // successful match just records it.
        if (hasPinCertificate(matchingPin)) {
            if (!validatePinnedKey(matchingPin, x509Certificate)) {
                throw SSLPinningCertificateException(host.hostName, "Certificate match not found")
            }
        }
        // Saved to the repository first and then to the cache, so later checks on this and future
        // connections compare against this certificate.
        savePinCertificate(matchingPin, x509Certificate)
        updatePinCertificate(matchingPin, x509Certificate)
    }

    override val hasTrustMaterial: Boolean
        get() = !pinCache.isEmpty()

    companion object {
        private const val TAG = "PinBasedTrustManager"
    }

    init {
        this.pinCache = LinkedHashMap<String, Pair<String, X509Certificate?>>()
    }
}
