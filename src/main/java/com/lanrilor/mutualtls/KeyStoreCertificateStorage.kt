/*
 * Keeps client TLS key entries in an Android KeyStore under an alias built from the host, and
 * stores each host's renewal policy as a row in a content provider of the host app, with an
 * in-memory cache in front of it. addEntry writes the key entry, then inserts the policy row.
 * deleteEntry removes both and leaves a null marker in the cache. getRenewalPolicy reads the cache
 * first and queries the provider on a miss, but does not write the result back. A single instance
 * is created lazily by getStorage, which loads the KeyStore once.
 */
package com.lanrilor.mutualtls

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import com.lanrilor.util.LanriLorLog
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.PrivateKey
import java.security.cert.Certificate

/**
 * Implementation of the [ClientTLSCertificateStorage] which delegates the CRUD operations on
 * the Android KeyStore. Renewal policies are kept in the host app's content provider.
 */
internal class KeyStoreCertificateStorage(
    context: Context,
    override val keyStore: KeyStore
) : ClientTLSCertificateStorage {

    private val contentResolver = context.contentResolver
    /**
     * A key mapped to null means the host's entry was deleted, which is not the same as a key that
     * is absent.
     */
    private val renewalPolicyCache: androidx.collection.ArrayMap<String, CertificateRenewalPolicy?> = androidx.collection.ArrayMap()
    private val storageUri = Uri.parse(
        "content://${context.packageName}.securepreferences"
    ).buildUpon()
        .appendPath("ClientTLSAuthStorageSchema")
        .build() // URI of the host provider to store/query the ClientTLS data

    private fun insertPolicy(host: String, renewalPolicy: CertificateRenewalPolicy): Boolean {

        val contentValues = ContentValues()
        contentValues.put(ClientTLSStorageSchema.ALIAS_COLUMN, host)
        contentValues.put(
            ClientTLSStorageSchema.ROTATE_BEFORE_EXP_COLUMN,
            renewalPolicy.rotateBeforeExpMillis
        )
        contentValues.put(
            ClientTLSStorageSchema.MIN_VALIDITY_COLUMN,
            renewalPolicy.minValidityPeriodMillis
        )
        contentValues.put(
            ClientTLSStorageSchema.ROTATE_PERCENTAGE_COLUMN,
            renewalPolicy.rotatePercentage.toFloat()
        )

        // insert returns the new row's URI or null; parseId reads its trailing id, so a null URI
        // or an id of 0 or below gives false, and the inner return leaves insertPolicy directly.
        return contentResolver.insert(storageUri, contentValues)
            ?.let { uri -> ContentUris.parseId(uri).let {
            return it > 0 }
        } ?: false
    }

    private fun deletePolicy(
        host: String
    ): Boolean {
        return contentResolver.delete(
            storageUri,
            ClientTLSStorageSchema.ALIAS_COLUMN + "=?",
            arrayOf(host)
        ) > 0
    }

    /**
     * Rows are matched on the alias column, which holds the plain host, not the KeyStore alias
     * from buildAlias; only the three policy columns change.
     */
    private fun updatePolicy(host: String, renewalPolicy: CertificateRenewalPolicy): Boolean {
        val values = ContentValues()

        values.put(
            ClientTLSStorageSchema.ROTATE_BEFORE_EXP_COLUMN,
            renewalPolicy.rotateBeforeExpMillis
        )
        values.put(
            ClientTLSStorageSchema.MIN_VALIDITY_COLUMN,
            renewalPolicy.minValidityPeriodMillis
        )
        values.put(
            ClientTLSStorageSchema.ROTATE_PERCENTAGE_COLUMN,
            renewalPolicy.rotatePercentage.toFloat()
        )

        return contentResolver.update(
            storageUri,
            values,
            ClientTLSStorageSchema.ALIAS_COLUMN + "=?",
            arrayOf(host)
        ) > 0
    }

    @Synchronized
    @Throws(ClientTLSCertificateStorageException::class)
    override fun updateRenewalPolicy(host: String, renewalPolicy: CertificateRenewalPolicy) {
        LanriLorLog.debug(LOG_TAG, "updateRenewalPolicy() called with: host = [$host]")
        val values = ContentValues().apply {
            put(ClientTLSStorageSchema.ROTATE_BEFORE_EXP_COLUMN, renewalPolicy.rotateBeforeExpMillis)
            put(ClientTLSStorageSchema.MIN_VALIDITY_COLUMN, renewalPolicy.minValidityPeriodMillis)
            put(
                ClientTLSStorageSchema.ROTATE_PERCENTAGE_COLUMN,
                renewalPolicy.rotatePercentage.toFloat()
            )
        }

        // updatePolicy returns false when no row matches the host, so a policy can only be updated
        // after addEntry inserted one; the cache changes only after the provider write succeeds.
        if (!updatePolicy(host, renewalPolicy)) {
            throw ClientTLSCertificateStorageException("There is not policy to update.")
        }

        renewalPolicyCache[host] = renewalPolicy
    }

    @Synchronized
    override fun getRenewalPolicy(host: String): CertificateRenewalPolicy? {

        // containsKey is checked rather than a non-null value, so a host deleted through
        // deleteEntry returns null here without querying the provider.
        if (renewalPolicyCache.containsKey(host)) {
            return renewalPolicyCache[host]
        }

        // The !! throws NullPointerException when the provider returns no cursor; use closes the
        // cursor on every path, including both returns inside it.
        contentResolver.query(
            storageUri,
            null,
            ClientTLSStorageSchema.ALIAS_COLUMN + "=?",
            arrayOf(host),
            null
        )!!
            .use {
                // Only the first matching row is read; the percentage column is written with
                // toFloat but read back with getInt.
                if (it.moveToFirst()) {
                    return with(CertificateRenewalPolicy.Builder()) {
                        setRotateBeforeExpMillis(it.getLong(it.getColumnIndex(ClientTLSStorageSchema.ROTATE_BEFORE_EXP_COLUMN)))
                        setMinValidityPeriodMillis(it.getLong(it.getColumnIndex(ClientTLSStorageSchema.MIN_VALIDITY_COLUMN)))
                        setRotatePercentage(
                            it.getInt(
                                it.getColumnIndex(
                                    ClientTLSStorageSchema.ROTATE_PERCENTAGE_COLUMN
                                )
                            )
                        )
                        return build()
                    }
                } else {
                    return null
                }
            }
    }

    @Synchronized
    @Throws(ClientTLSCertificateStorageException::class)
    override fun clear() {
        LanriLorLog.debug(LOG_TAG, "clear() called")
        // Every stored host is passed to deleteEntry, which removes its KeyStore entry and its
        // provider row and leaves a null marker in the cache.
        contentResolver.query(
            storageUri,
            arrayOf(ClientTLSStorageSchema.ALIAS_COLUMN),
            null,
            null,
            null
        )!!.use {
            if (it.moveToFirst()) {
                do {
                    val alias =
                        it.getString(it.getColumnIndex(ClientTLSStorageSchema.ALIAS_COLUMN))
                    deleteEntry(alias)
                } while (it.moveToNext())
            }
        }

        // Clearing after the loop drops those null markers, so later lookups query the provider
        // again.
        renewalPolicyCache.clear()
    }

    @Synchronized
    @Throws(ClientTLSCertificateStorageException::class)
    override fun deleteEntry(host: String) {
        LanriLorLog.debug(LOG_TAG, "deleteEntry() called with: host = [$host]")
        try {
            // The KeyStore entry goes first; if it throws, the cache and the provider row stay
            // unchanged and the error is rethrown wrapped.
            keyStore.deleteEntry(buildAlias(host))
            // With a null cached, getRenewalPolicy returns null, and createKeyManager in
            // ClientKeyManagerFactory then builds no key manager for the host.
            renewalPolicyCache[host] = null // Don't remove it from cache
            deletePolicy(host)
        } catch (e: KeyStoreException) {
            LanriLorLog.error(LOG_TAG, "Unable to delete key-entry", e)
            throw ClientTLSCertificateStorageException("Unable to delete key-entry" ,e)
        }
    }

    @Synchronized
    @Throws(ClientTLSCertificateStorageException::class)
    override fun addEntry(
        host: String,
        privateKey: PrivateKey,
        certificates: Array<Certificate>,
        renewalPolicy: CertificateRenewalPolicy?
    ) {
        LanriLorLog.debug(LOG_TAG, "addEntry() called with: host = [$host]")
        try {
            // No password is passed, and an existing entry under the same alias is replaced by the
            // new key and chain.
            keyStore.setKeyEntry(buildAlias(host), privateKey, null, certificates)
            // When no policy is given, the Builder's defaults are used, so every added entry gets
            // a policy row.
            val policy = renewalPolicy ?: CertificateRenewalPolicy.Builder().build()
            // The cache is filled only when the insert returned a positive row id; otherwise the
            // old cache state for the host stays.
            if (insertPolicy(host, policy)) {
                renewalPolicyCache[host] = policy
            }
        } catch (e: KeyStoreException) {
            LanriLorLog.error(LOG_TAG, "Unable to store key-entry", e)
            throw ClientTLSCertificateStorageException("Unable to store key-entry", e)
        }


    }

    /**
     * Not synchronized, unlike the other storage methods; a KeyStoreException is treated the same
     * as a missing alias.
     */
    override fun getEntryAlias(host: String): String? {
        val alias = buildAlias(host)
        return try {
            // Both checks are needed: the alias must exist and hold a private key entry, not only
            // a trusted certificate.
            if (keyStore.containsAlias(alias) && keyStore.isKeyEntry(alias)) {
                alias
            } else {
                null
            }
        } catch (e: KeyStoreException) {
            // A key store error is reported as a missing alias
            LanriLorLog.warn(LOG_TAG, "getEntryAlias: Requested key does not exists")
            null
        }
    }

    /**
     * Build alias as context for client certs
     * For e.g. host=mail.example then alias is ws1:mtl:c:mail.example
     */
    fun buildAlias(host: String): String {
        return "ws1:mtl:c:${host}"
    }

    companion object {

        private val LOG_TAG = KeyStoreCertificateStorage::class.java.simpleName

        // Lazily created storage instance
        private var instance: ClientTLSCertificateStorage? = null

        @JvmStatic
        @Synchronized
        @Throws(IllegalStateException::class)
        fun getStorage(context: Context): ClientTLSCertificateStorage {
            // The context from the first successful call is kept; later calls return the same
            // instance whatever context they pass.
            if (instance == null) {
                try {
                    // load(null) initializes the AndroidKeyStore without a stream; if any step
                    // fails, instance stays null, so the next call tries again.
                    val keyStore = KeyStore.getInstance("AndroidKeyStore")
                    keyStore.load(null)
                    instance = KeyStoreCertificateStorage(
                        context,
                        keyStore
                    )
                } catch (e: Exception) {
                    LanriLorLog.error(
                        LOG_TAG,
                        "getKeyStore: Error loading Keystore",
                        e
                    )
                    throw ClientTLSCertificateStorageException(
                        e.message ?: "Error loading Keystore", e
                    )
                }
            }
            return instance!!
        }
    }
}
