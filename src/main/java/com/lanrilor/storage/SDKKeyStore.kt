package com.lanrilor.storage

import org.json.JSONObject
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.X509Certificate

/**
 * The SDK's store of keys and certificates, grouped by identifier (a console certificate issuer,
 * a tunnel or mail profile ...). [DefaultSDKKeyStore] keeps it in the app's key store.
 */
interface SDKKeyStore {

    /**
     * One stored item: a private key with its chain, or a certificate alone.
     */
    sealed class Entry(open val alias: String?) {
        class PrivateKeyEntry(
            override val alias: String?,
            val privateKey: PrivateKey,
            val certificateChain: Array<Certificate>
        ) : Entry(alias)

        class CertificateEntry(
            override val alias: String? = null,
            val certificate: X509Certificate
        ) : Entry(alias)
    }

    /**
     * What a stored certificate is for; value is the number kept in the certificate store.
     */
    enum class CertificateUsage(val value: Int) {
        AUTHENTICATION_CERTIFICATE(1),
        ENCRYPTION_CERTIFICATE(2),
        SIGNING_CERTIFICATE(3),
        CA_CERTIFICATE(4)
    }

    interface Listener {
        fun onKeyStoreChanged(identifier: String)
    }

    fun getEntries(identifier: String): List<Entry>?

    fun hasValidCertificates(identifier: String): Boolean

    fun importResponse(identifier: String, certificateResponse: JSONObject)

    fun clear()

    fun remove(identifier: String)

    fun contains(identifier: String): Boolean

    fun getIdentifiers(): Set<String>

    fun getKeyStoreFor(identifier: String): KeyStore?

    fun getKeyStoreByUsage(type: CertificateUsage): KeyStore?

    fun save(identifier: String, entry: Entry)

    fun addListener(listener: Listener)

    fun removeListener(listener: Listener)

    fun getCaCertificates(): List<X509Certificate>?

    fun isAliased(identifier: String): Boolean

    fun getCertificate(identifier: String): X509Certificate?

    fun removeEntries(identifier: String): Boolean

    fun hasEntries(identifier: String): Boolean
}
