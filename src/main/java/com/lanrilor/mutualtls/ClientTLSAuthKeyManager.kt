/*
 * Supplies the TLS client credentials for one host: whatever the server asks for, it offers only
 * the alias it was built with, and it never offers server credentials. The certificates and the
 * private key are read when asked for, from a key store set through setKeyStore, which
 * ClientKeyManagerFactory calls before each use. Until that call, both lookups return null.
 */
package com.lanrilor.mutualtls

import com.lanrilor.util.LanriLorLog
import java.net.Socket
import java.security.KeyStore
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.X509ExtendedKeyManager

/**
 * Key manager that presents the client certificate stored for a host during a mutual TLS handshake.
 */
class ClientTLSAuthKeyManager(val host: String, val alias: String) : X509ExtendedKeyManager() {

    private var keyStore: KeyStore? = null
    /**
     * only for client authentication, return null for server authentication
     */
    override fun chooseServerAlias(
        keyType: String?,
        issuers: Array<Principal>?,
        socket: Socket?
    ): Nothing? {
        return null
    }

    override fun chooseClientAlias(
        keyType: Array<String>?,
        issuers: Array<Principal>?,
        socket: Socket?
    ): String? {
        // The key types and issuers the server requests are not checked, so this alias is offered
        // for every client request.
        return alias
    }

    /**
     * only for client authentication, return null for server authentication
     */
    override fun getServerAliases(keyType: String?, issuers: Array<Principal>?): Nothing? {
        return null
    }

    fun setKeyStore(keyStore: KeyStore) {
        this.keyStore = keyStore
    }

    override fun getCertificateChain(alias: String?): Array<X509Certificate>? {
        // Looks up the alias passed in, not the constructor's alias, and casts each certificate to
        // X509Certificate.
        return keyStore?.getCertificateChain(alias)?.map {
            it as X509Certificate
        }?.toTypedArray()
    }

    override fun getClientAliases(keyType: String?, issuers: Array<Principal>?): Array<String>? {
        return arrayOf(alias)
    }

    override fun getPrivateKey(alias: String?): PrivateKey? {
        var privateKey: PrivateKey? = null
        try {
            // A missing entry, or one that is not a private key entry, fails the cast below; the
            // exception is logged and null is returned.
            val entry = keyStore?.getEntry(alias, null)
            privateKey = (entry as KeyStore.PrivateKeyEntry).privateKey
        } catch (e: Exception) {
            LanriLorLog.warn(LOG_TAG, "Failed to get private key", e)
        }
        return privateKey
    }

    companion object {
        private const val LOG_TAG = "ClientTLSAuthKeyManager"
    }
}
