/*
 * Shares credentials for one identifier between devices over a peer-to-peer channel. On the
 * sending side, fetchLocalDataFiltered passes the requested identifier to buildBundle, which packs
 * either a password-protected keystore or a list of Base64 certificates into a Bundle. On the
 * receiving side, saveMergedData checks which form arrived, checks the certificates' validity and
 * writes them into local storage. Both sides rely on the same bundle keys and keystore password,
 * so changing one side means changing the other. Every incoming merge is accepted, and fetching
 * without parameters yields no data.
 */
package com.lanrilor.sdk.p2p

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.storage.CertificateMigrator
import com.lanrilor.storage.SDKKeyStore
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.CertificateUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import org.koin.core.KoinComponent
import org.koin.core.get

class CredentialChannel(context: Context) :
    AbstractP2PChannel(context, Looper.getMainLooper()), KoinComponent {


    companion object {
        private const val CHANNEL_SUFFIX = "credential_channel"
        const val NAME = "CredentialChannel"

        // Channel id is the server host followed by the group id and the channel suffix
        @JvmStatic
        fun buildIdentifier(context: Context): String {
            val host = AbstractP2PChannel.getSharedPrefs(context).getString("host", "")?.lowercase()!!
            var hostWithScheme = host
            // The check also matches "https". Without a scheme, Uri.parse finds no host and the id
            // falls back to an empty host part.
            if (!hostWithScheme.startsWith("http")) {
                hostWithScheme = "https://$hostWithScheme"
            }
            val hostUri = Uri.parse(hostWithScheme).host ?: ""
            val gId = AbstractP2PChannel.getSharedPrefs(context).getString("groupId", "")
            return hostUri + gId + CHANNEL_SUFFIX

        }
        const val TAG = "CredentialChannel"
    }

    // Password protecting the keystore exchanged over the channel
    private val password: String = "channel"
    private val keystoreKey = "Keystore"
    private val identifierKey = "Identifier"
    private val certificateKey = "Certificate"

    /**
     * Returns null when the identifier is not in the SDK keystore. Exceptions are only logged, so
     * a failure after the Bundle exists returns it with whatever was already put.
     */
    private fun buildBundle(identifier: String): Bundle? {
        var customBundle: Bundle? = null
        try {
            if (getKeyStore().contains(identifier)) {
                customBundle = Bundle()
                customBundle.putString(identifierKey, identifier)
                // Having any private key entry selects the keystore form. Otherwise only
                // certificates are sent.
                if (getKeyStore().getEntries(identifier)?.any { it is SDKKeyStore.Entry.PrivateKeyEntry } == true) {
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    val keyStore: KeyStore? =
                        CertificateMigrator().createPrefixedKeyStore(identifier)
                    // If no keystore is produced, the bundle carries only the identifier. The
                    // receiver then finds no certificate array and saveMergedData returns false.
                    if (keyStore != null) {
                        keyStore.store(byteArrayOutputStream, password.toCharArray())
                        // Flag 0 is Base64.DEFAULT, which matches the decoding in saveMergedData.
                        val data = Base64.encodeToString(byteArrayOutputStream.toByteArray(), 0)
                        customBundle.putString(keystoreKey, data)
                    }
                } else {
                    val certificates = CertificateMigrator().getCertificateMap(identifier)
                    val encodedCertificate = ArrayList<String>()
                    // Only the map values are sent. The keys are dropped, and the array follows
                    // the map's iteration order.
                    for (entry in certificates!!.entries) {
                        val encodedValue = Base64.encodeToString(entry.value.encoded, 0)
                        encodedCertificate.add(encodedValue)
                    }
                    customBundle.putStringArray(certificateKey, encodedCertificate.toTypedArray())
                }
            }
        } catch (e: Exception) {
            LanriLorLog.error(TAG, "Failed creating bundle ${e.message}")
        }
        return customBundle
    }

    override fun getId(): String {
        return buildIdentifier(context)
    }

    override fun getName(): String {
        return NAME
    }

    override fun requiresSdkInit(): Boolean {
        return true
    }

    /**
     * Resolved from Koin on every call rather than cached.
     */
    private fun getKeyStore(): SDKKeyStore =
        get<SDKContext>().keyStore

    override fun fetchLocalData(timeout: Int, timeoutUnit: TimeUnit?): Bundle? {
        return null
    }

    override fun fetchLocalDataFiltered(
        timeout: Int,
        timeoutUnit: TimeUnit?,
        params: Array<String>?): Bundle? {
        if(params != null)
            // Only the first parameter is used as the identifier.
            return buildBundle(params[0])
        return null
    }

    override fun shouldAcceptMerge(newData: Bundle?, oldData: Bundle?): Boolean {
        return true
    }

    /**
     * Returns true only after something was imported. Any exception is logged and gives false.
     */
    override fun saveMergedData(data: Bundle?): Boolean {
        try {
            if (data != null) {
                val keyStoreData = data.getString(keystoreKey)
                val identifierData = data.getString(identifierKey)
                if (identifierData != null) {
                    // Whether the keystore string is present decides the branch, mirroring the
                    // choice made in buildBundle.
                    if (!TextUtils.isEmpty(keyStoreData)) {
                        // Read as PKCS12 and opened with the same password the sender used to
                        // store it.
                        val keyStore = KeyStore.getInstance("PKCS12")
                        val decode = Base64.decode(keyStoreData, Base64.DEFAULT)
                        val byteArrayInputStream = ByteArrayInputStream(decode)
                        keyStore.load(byteArrayInputStream, password.toCharArray())
                        val aliases = keyStore.aliases()
                        // Reject the whole keystore if any certificate in it is not valid
                        for (alias in aliases) {
                            // Key entries need password protection to be read, while trusted
                            // certificate entries are read with null protection.
                            val protection = if (keyStore.isKeyEntry(alias))
                                KeyStore.PasswordProtection(password.toCharArray()) else null
                            when (val entry = keyStore.getEntry(alias, protection)) {
                                is KeyStore.PrivateKeyEntry -> {
                                    // Only the first certificate in the chain, the entry's own
                                    // certificate, is checked.
                                    val cert = entry.certificateChain[0] as X509Certificate
                                    if (!CertificateUtils.isValidNow(cert)) return false
                                }
                                is KeyStore.TrustedCertificateEntry -> {
                                    val x509Certificate =
                                        entry.trustedCertificate as X509Certificate
                                    if (!CertificateUtils.isValidNow(x509Certificate)) return false
                                }
                            }
                        }
                        val migrator = CertificateMigrator()
                        // Reached only if every entry passed, so the import is all or nothing.
                        migrator.importKeyStore(identifierData, keyStore, password)
                        LanriLorLog.info(TAG, "Saved keystore through P2P $identifierData")
                        return true
                    } else {
                        val certData = data.getStringArray(certificateKey)
                        if (certData != null) {
                            for (certString in certData) {
                                val decode = Base64.decode(certString, Base64.DEFAULT)
                                val cert = CertificateUtils.parseCertificate(decode)
                                // Invalid certificates are skipped one by one, unlike the keystore
                                // branch. The method still returns true even if none were saved.
                                if (CertificateUtils.isValidNow(cert)) {
                                    val keyStore: SDKKeyStore = getKeyStore()
                                    keyStore.save(
                                        identifierData,
                                        SDKKeyStore.Entry.CertificateEntry(certificate = cert!!)
                                    )
                                }
                            }
                            LanriLorLog.info(TAG, "Saved certificate through P2P $identifierData")
                            return true
                        }
                    }
                }
                // Reached when the identifier is missing or neither form of data is present.
                return false
            }
        } catch (e: Exception) {
            LanriLorLog.error(TAG, "Failed to save cert through p2p ${e.message}")
        }
        return false
    }
}
