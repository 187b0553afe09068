/*
 * Keeps private keys and certificates in a platform KeyStore of type "AWKeyStore" and records in a
 * CertificateStore which aliases and usages belong to each identifier. Each stored alias is the
 * identifier alone or "identifier-suffix". Reads ask the CertificateStore for records, turn each
 * record into an alias and look it up in the KeyStore under the read lock. Writes take the write
 * lock, update both stores together and then notify listeners on a background coroutine. Import
 * and per-identifier PKCS12 export go to a CertificateMigrator fetched from Koin.
 */
package com.lanrilor.storage

import com.lanrilor.app.ComponentMarker
import com.lanrilor.util.LanriLorLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import org.koin.java.KoinJavaComponent
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.security.cert.CertificateParsingException
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.concurrent.locks.ReadWriteLock
import java.util.concurrent.locks.ReentrantReadWriteLock

@ComponentMarker
open class DefaultSDKKeyStore(open val sdkCertificateStore: CertificateStore) : SDKKeyStore {

    private val logTag = DefaultSDKKeyStore::class.java.simpleName
    /**
     * getInstance throws KeyStoreException when no installed provider offers this type, so
     * construction fails in that case.
     */
    private val keyStore: KeyStore = KeyStore.getInstance("AWKeyStore")
    //Used so that the SDK KeyStore is thread safe
    private val lock: ReadWriteLock = ReentrantReadWriteLock()
    /**
     * The set is synchronized for add and remove, but iterating it still needs its monitor, which
     * fireKeyStoreChanged takes.
     */
    private val listeners = Collections.synchronizedSet(HashSet<SDKKeyStore.Listener>())

    init {
        // A KeyStore must be loaded before any other call on it. Loading with a null stream and
        // password initialises it without reading data.
        keyStore.load(null, null)
    }

    // Listeners are notified asynchronously on a coroutine
    private fun fireKeyStoreChanged(identifier: String) {
        // Each change gets a new scope that no lifecycle cancels, so listeners run after the
        // caller has returned. Two quick changes may also reach a listener in either order.
        CoroutineScope(Dispatchers.Default).launch {
            // Listeners are copied under the set's monitor, so one that adds or removes a listener
            // while being notified cannot break the loop.
            for (listener in synchronized(listeners) { listeners.toList() }) {
                listener.onKeyStoreChanged(identifier)
            }
        }
    }

    /**
     * Builds the KeyStore alias from the record's second and third parts, the same form save
     * writes: ("vpn", "client") gives "vpn-client" and ("vpn", null) gives "vpn".
     */
    private fun entryAlias(item: Triple<Int, String, String?>) =
            if (item.third != null) "${item.second}-${item.third}" else "${item.second}"

    /**
     * Returns null when the identifier has no records or when any lookup or cast fails. A known
     * identifier gives one entry per record, and an empty list if it has no records. An alias with
     * a key becomes a PrivateKeyEntry with its chain; otherwise it becomes a CertificateEntry.
     */
    override fun getEntries(identifier: String): List<SDKKeyStore.Entry>? {
        return try {
            lock.readLock().lock()
            val list = mutableListOf<SDKKeyStore.Entry>()
            sdkCertificateStore.getCertificatesByIdentifier(identifier)?.forEach {
                val entryAlias = entryAlias(it)
                val privateKey = keyStore.getKey(entryAlias, null)
                if (privateKey == null) {
                    list.add(SDKKeyStore.Entry.CertificateEntry(entryAlias, keyStore.getCertificate(entryAlias) as X509Certificate))
                } else {
                    list.add(SDKKeyStore.Entry.PrivateKeyEntry(entryAlias, privateKey as PrivateKey, keyStore.getCertificateChain(entryAlias)))
                }
            } ?: kotlin.run {
                // The non-local return leaves through finally, so the read lock is still released.
                return null
            }
            list
        } catch (ex: Exception) {
            LanriLorLog.error(logTag, "Unable to retrieve entries with Identifier $identifier", ex)
            null
        } finally {
            lock.readLock().unlock()
        }

    }

    /**
     * Returns false when getEntries gives null or when any leaf certificate is expired or not yet
     * valid. An empty entry list returns true because the loop never runs.
     */
    override fun hasValidCertificates(identifier: String): Boolean {
        getEntries(identifier)?.forEach {
            try {
                (when (it) {
                    is SDKKeyStore.Entry.PrivateKeyEntry -> (it.certificateChain[0] as X509Certificate)
                    is SDKKeyStore.Entry.CertificateEntry -> (it.certificate)
                    else -> { null }
                })?.checkValidity()
            } catch (e: CertificateExpiredException) {
                return false
            } catch (e: CertificateNotYetValidException) {
                return false
            }
        } ?: return false
        return true
    }

    @Throws(CertificateException::class, KeyStoreException::class, JSONException::class, NoSuchAlgorithmException::class, IOException::class)
    override fun importResponse(identifier: String, certificateResponse: JSONObject) {
        // Takes no lock here; locking and storage happen inside the migrator.
        KoinJavaComponent.get<CertificateMigrator>(CertificateMigrator::class.java).saveCertificateResponse(identifier, certificateResponse)
    }

    override fun clear() {
        try {
            LanriLorLog.debug(logTag, "Clearing SDK KeyStore")
            // The write lock is held across every identifier. removeEntries then takes the write
            // lock again, which a ReentrantReadWriteLock lets the thread holding it do, so
            // this does not deadlock.
            lock.writeLock().lock()
            // getIdentifiers takes the read lock while this thread holds the write lock, which
            // ReentrantReadWriteLock allows. Listeners are notified once per identifier by
            // removeEntries.
            getIdentifiers().forEach {
                removeEntries(it)
            }
        } finally {
            lock.writeLock().unlock()
        }
    }

    override fun remove(identifier: String) {
        removeEntries(identifier)
    }

    override fun contains(identifier: String): Boolean {
        // Checks only the CertificateStore records, without taking the lock.
        return hasEntries(identifier)
    }

    override fun getIdentifiers(): Set<String> {
        try {
            lock.readLock().lock()
            return sdkCertificateStore.getIdentifiers()
        } finally {
            lock.readLock().unlock()
        }
    }

    @Throws(KeyStoreException::class, CertificateException::class)
    override fun getKeyStoreFor(identifier: String): KeyStore? {
        return KoinJavaComponent.get<CertificateMigrator>(CertificateMigrator::class.java).createPkcs12KeyStore(identifier)
    }

    /**
     * Copies every entry recorded for the usage into a new in-memory PKCS12 store under the same
     * aliases. Returns null when the usage has no records or any copy fails.
     */
    override fun getKeyStoreByUsage(type: SDKKeyStore.CertificateUsage): KeyStore? {
        return try {
            lock.readLock().lock()
            val outputKeyStore = KeyStore.getInstance("PKCS12")
            outputKeyStore.load(null)

            sdkCertificateStore.getCertificatesByUsage(type)?.forEach {
                val entryAlias = entryAlias(it)
                outputKeyStore.setEntry(entryAlias, keyStore.getEntry(entryAlias, null), null)
            } ?: run {
                return null
            }
            outputKeyStore
        } catch (ex: Exception) {
            LanriLorLog.error(logTag, "Unable to retrieve certificates with key usage $type", ex)
            null
        } finally {
            lock.readLock().unlock()
        }
    }

    @Throws(KeyStoreException::class, CertificateParsingException::class)
    override fun save(identifier: String, entry: SDKKeyStore.Entry) {
        try {
            lock.writeLock().lock()
            // A key entry's alias always has the "-suffix" form, and its usages come from the
            // first certificate in the chain.
            if (entry is SDKKeyStore.Entry.PrivateKeyEntry) {
                //the key is stored with the alias <identifier>-<entry.alias>
                keyStore.setKeyEntry("$identifier-${entry.alias}", entry.privateKey, null, entry.certificateChain)
                sdkCertificateStore.addCertificate(identifier, entry.alias)
                sdkCertificateStore.addCertificateUsages(identifier, entry.alias, entry.certificateChain[0])
            } else if (entry is SDKKeyStore.Entry.CertificateEntry) {
                // A certificate entry with no alias is stored under the bare identifier, for
                // example "vpn".
                val alias = if (entry.alias != null) "$identifier-${entry.alias}" else "$identifier"
                keyStore.setCertificateEntry(alias, entry.certificate)
                sdkCertificateStore.addCertificate(identifier, entry.alias)
                sdkCertificateStore.addCertificateUsages(identifier, entry.alias, entry.certificate)
            }
        } catch (ex: KeyStoreException) {
            LanriLorLog.error(logTag, "Unable to store key-entry with Identifier $identifier", ex)
            // The error is logged and rethrown after finally releases the lock, so listeners are
            // not told of a failed save. Other exceptions pass through without logging.
            throw ex
        } finally {
            lock.writeLock().unlock()
        }
        // Listeners are notified only after the write lock is released.
        fireKeyStoreChanged(identifier)
        LanriLorLog.debug(logTag, "Successfully saved entry with Identifier $identifier to SDK KeyStore")
    }

    override fun addListener(listener: SDKKeyStore.Listener) {
        listeners.add(listener)
    }

    /**
     * Looks up every certificate recorded with CA usage. Returns null when there is no such record
     * or the KeyStore reports an error.
     */
    override fun getCaCertificates(): List<X509Certificate>? {
        return try {
            lock.readLock().lock()
            val result = mutableListOf<X509Certificate>()
            sdkCertificateStore.getCertificatesByUsage(SDKKeyStore.CertificateUsage.CA_CERTIFICATE)?.forEach {
                val alias = entryAlias(it)
                val cert = keyStore.getCertificate(alias) as X509Certificate
                result.add(cert)
            } ?: kotlin.run {
                return null
            }
            result
        } catch (ex: KeyStoreException) {
            LanriLorLog.error(logTag, "Unable to retrieve CA certificates from keyStore", ex)
            null
        } finally {
            lock.readLock().unlock()
        }
    }

    override fun isAliased(identifier: String): Boolean {
        try {
            lock.readLock().lock()
            // An identifier counts as aliased when it has more than one record, or one record with
            // a suffix. For example, a single ("vpn", null) record gives false.
            return sdkCertificateStore.getCertificatesByIdentifier(identifier)?.let {
                if (it.size <= 1) {
                    it[0].third != null
                } else true
            } ?: false
        } finally {
            lock.readLock().unlock()
        }
    }

    override fun getCertificate(identifier: String): X509Certificate? {
        // Returns the first entry's certificate, or the leaf of its chain. Returns null when there
        // are no entries or the lookup failed.
        return getEntries(identifier)?.let {
            if (it.isEmpty()) null else {
                when (val entry = it[0]) {
                    is SDKKeyStore.Entry.PrivateKeyEntry -> entry.certificateChain[0] as X509Certificate
                    is SDKKeyStore.Entry.CertificateEntry -> entry.certificate
                }
            }
        }
    }

    override fun removeEntries(identifier: String): Boolean {
        var deleted = false
        try {
            lock.writeLock().lock()
            // Each record's KeyStore entry is deleted before its CertificateStore record, which is
            // deleted by the record's first part.
            sdkCertificateStore.getCertificatesByIdentifier(identifier)?.forEach {
                val alias = entryAlias(it)
                keyStore.deleteEntry(alias)
                // Only the last record's result is kept, so the return value reflects that
                // deletion alone.
                deleted = sdkCertificateStore.deleteCertificate(it.first)
                LanriLorLog.debug(logTag, "remove entry with Identifier $identifier from SDK KeyStore $deleted")
            } ?: kotlin.run {
                // For an unknown identifier this returns false without notifying listeners.
                return false
            }
        } catch (ex: KeyStoreException) {
            LanriLorLog.error(logTag, "Unable to remove certificates from keyStore with Identifier $identifier", ex)
        } finally {
            lock.writeLock().unlock()
        }
        // Listeners are notified even after a caught KeyStoreException, which may have stopped the
        // removal partway.
        fireKeyStoreChanged(identifier)
        return deleted
    }

    override fun hasEntries(identifier: String): Boolean {
        // A non-null record list counts even when it is empty; no lock is taken.
        return sdkCertificateStore.getCertificatesByIdentifier(identifier) != null
    }

    override fun removeListener(listener: SDKKeyStore.Listener) {
        listeners.remove(listener)
    }
}
