package com.lanrilor.mutualtls

import androidx.annotation.VisibleForTesting
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.CertificateUtils
import java.security.KeyStoreException
import java.security.cert.X509Certificate
import java.util.ArrayList
import java.util.LinkedHashMap
import javax.net.ssl.KeyManager

/**
 * This class is responsible for creating the key-managers that are going to use to attach to invoke client
 * authentication when performing a mutual SSL handshake
 */
class ClientKeyManagerFactory {

    /*
    Holds a record of the hosts which have already been notified about the client certificate expiry.
    This information is used by ClientKeyManagerFactory to prevent duplicate notifications.
     */
    private val notifiedHosts = ArrayList<String>()
    /*
     This cache stores KeyManager instances by their associated host.
     */
    private val keyManagersByHost = LinkedHashMap<String, ClientTLSAuthKeyManager>()

    /**
     * Create a key manager for a host, returns null if the storage holds no renewal policy
     * or no key entry for it
     */
    private fun createKeyManager(
        host: String,
        storage: ClientTLSCertificateStorage,
        keyManagerShouldCacheCertChain: Boolean
    ): ClientTLSAuthKeyManager? {
        // A host with no renewal policy gets no key manager, even if the key store holds an entry
        // for it.
        val renewalPolicy = storage.getRenewalPolicy(host) ?: return null
        LanriLorLog.debug(LOG_TAG, "Building KeyManager for $host")
        var keyManager: ClientTLSAuthKeyManager? = null
        val alias = storage.getEntryAlias(host)

        if (alias != null) {
            keyManager = ClientTLSAuthKeyManager(host, alias)

            /* Cache the KeyManager based on its flag, otherwise drop any cached one for the host
             */
            if (keyManagerShouldCacheCertChain) {
                // Later calls for this host reuse this instance and skip the storage lookup.
                keyManagersByHost[host] = keyManager
            } else {
                // Dropping the old instance keeps a stale entry from being served after the caller
                // asked for no caching.
                keyManagersByHost.remove(host)
            }
        }
        return keyManager
    }


    private fun shouldRenew(
        certificate: X509Certificate,
        renewalPolicy: CertificateRenewalPolicy?
    ): Boolean {
        // Without a policy a certificate is never reported as due for renewal.
        renewalPolicy ?: return false

        val certQualifiedNotBefore = certificate.notBefore
        val certQualifiedNotAfter = certificate.notAfter
        // Lifetime in milliseconds; a certificate valid for 30 days gives 2,592,000,000.
        val certLife = certQualifiedNotAfter.time - certQualifiedNotBefore.time
        val now = System.currentTimeMillis()
        // Long-lived certificates use the fixed window before expiry; short-lived ones use the
        // share of lifetime already elapsed.
        if (certLife > renewalPolicy.minValidityPeriodMillis) {
            // The time left until expiry, measured from now.
            val timeUntilExpiry = certQualifiedNotAfter.time - now
            if (timeUntilExpiry < renewalPolicy.rotateBeforeExpMillis) {
                return true
            }
        } else {
            // Compares the elapsed share of the certificate's lifetime against the policy percentage
            val certAge = now - certQualifiedNotBefore.time
            // Multiplying both sides avoids integer division; with a 100-day life and
            // rotatePercentage 80, renewal starts once more than 80 days have passed.
            if (certLife * renewalPolicy.rotatePercentage < certAge * 100) {
                return true
            }
        }
        return false
    }

    /**
     * Notifies callback to the application class (if client implemented) about the certificate expiry.
     * Raises a callback on the application class if the certificate lifespan has reached a threshold,
     * indicating it is nearing expiry or has already expired.
     * Each host is notified only once to avoid sending redundant notifications.
     * @param sdkContext sdk context
     * @param host             host the client certificate belongs to
     * @param certificateState state of the client certificate
     * @param certExpTime      expiry time of the client certificate in milliseconds
     */
    private fun notifyRotation(
        sdkContext: SDKContext,
        host: String,
        certificateState: Int,
        certExpTime: Long
    ) {
        val callback = sdkContext.context
        // The callback is only raised when the application context itself implements the listener.
        if (callback !is ClientTLSCertificateRotationListener) {
            LanriLorLog.info(
                LOG_TAG,
                "Unable to notify the caller, as application class is not implementing " +
                        "ClientTLSCertificateRotationListener"
            )
            return
        }

        // A host is notified once for the lifetime of this object, so a later change from
        // due-for-renewal to expired raises no second callback.
        if (!notifiedHosts.contains(host)) {
            callback.onRotation(host, certificateState, certExpTime)
            LanriLorLog.info(LOG_TAG, "Notified caller about the cert expiry")
            notifiedHosts.add(host)
        }
    }

    /**
     * Synchronized so the host cache and the notified-host list are not changed by two threads at
     * once.
     */
    @Synchronized
    fun createKeyManagers(
        host: String,
        sdkContext: SDKContext,
        keyManagerShouldCacheCertChain: Boolean = true
    ): Array<KeyManager>? {

        try {
            val storage = sdkContext.mutualTlsConfig

            if (storage != null) {
                val keyManager =
                    if (keyManagerShouldCacheCertChain && keyManagersByHost.containsKey(host)) {
                        // A cached manager is reused even if its storage entry has since been
                        // deleted; the key store is still reset below.
                        keyManagersByHost[host]!!
                    } else {
                        createKeyManager(
                            host,
                            storage,
                            keyManagerShouldCacheCertChain
                        )
                    }
                if (keyManager != null) {
                    // The key store is set on every call, so a cached manager always reads from
                    // the current storage.
                    keyManager.setKeyStore(storage.keyStore)
                    if (validateKeyManager(keyManager, sdkContext, storage.getRenewalPolicy(host))) {
                        return arrayOf(keyManager)
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure, including a missing storage query result, yields null rather than
            // throwing.
            LanriLorLog.error(LOG_TAG, "Unable to create key manager ", e)
        }
        return null
    }

    /**
     * Validates the first certificate of the key manager's chain and notifies the application
     * when it has expired or is due for renewal.
     *
     * @return true, if the key manager successfully found a valid certificate chain in the host-keystore.
     */
    @VisibleForTesting
    fun validateKeyManager(
        keyManager: ClientTLSAuthKeyManager,
        sdkContext: SDKContext,
        renewalPolicy: CertificateRenewalPolicy?
    ): Boolean {
        try {
            val certChains = keyManager.getCertificateChain(keyManager.alias)
            val isValid = certChains?.let {
                // Only the first certificate of the chain is checked for validity and renewal.
                val isValid = CertificateUtils.isValidNow(it[0])
                if (!isValid) {
                    notifyRotation(
                        sdkContext,
                        keyManager.host,
                        0, // certificate is not valid
                        it[0].notAfter.time
                    )
                } else {
                    if (shouldRenew(it[0], renewalPolicy)) {
                        notifyRotation(
                            sdkContext,
                            keyManager.host,
                            1, // certificate is due for renewal
                            it[0].notAfter.time
                        )
                    }
                }
                isValid
            } ?: false
            return isValid
        } catch (e: KeyStoreException) {
            LanriLorLog.warn(LOG_TAG, "KeyStore error", e)
            return false
        }
    }

    companion object {

        private const val LOG_TAG = "ClientKeyManagerFactory"

        /**
         * One shared instance, so the host cache and notified hosts persist across callers.
         */
        private var instance: ClientKeyManagerFactory? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): ClientKeyManagerFactory {
            if (instance == null) {
                instance = ClientKeyManagerFactory()
            }
            return instance!!
        }

    }
}
