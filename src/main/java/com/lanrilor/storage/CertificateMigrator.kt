/*
 * Moves certificate records that are stored as JSON strings in the app and console
 * SharedPreferences into the SDKKeyStore, and reads stored entries back out as certificate maps or
 * in-memory PKCS12 KeyStore objects. migrateCertificatesFromPreferences drives the migration: it
 * handles the IA entry first, then one entry per configured issuer, then sweeps every remaining
 * app preference. Each record flows through saveCertificateResponse, parseCertificateResponse (and
 * parseCertificateString for password-less data) and storeFetchResponse, which ends in
 * importKeyStore or storeCertificate. A preference key is removed only after its save returns, so
 * a failed record stays in place to be tried again. Every save and read goes to the keyStore
 * captured at construction, while preferences and settings are fetched from SDKContextHolder on
 * each call.
 */
package com.lanrilor.storage

import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64

import androidx.annotation.VisibleForTesting

import com.lanrilor.app.ComponentMarker
import com.lanrilor.crypto.openssl.OpenSslCipher
import com.lanrilor.gateway.ConsoleVersion
import com.lanrilor.sdk.certificate.CertificateFetchResponse
import com.lanrilor.sdk.context.SDKContextHolder
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.ReportAdapterUtil

import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.CertificateParsingException
import java.security.cert.X509Certificate
import java.util.HashMap
import java.util.HashSet

import org.json.JSONException
import org.json.JSONObject

@ComponentMarker
class CertificateMigrator {
    private val tag: String = CertificateMigrator::class.java.simpleName
    private val keyStore: SDKKeyStore

    init {
        // Read once when the migrator is built, so a later change to the holder's keyStore is not
        // seen by this instance.
        keyStore = SDKContextHolder.getInstance().keyStore
    }

    /**
     * Uses CertificateIssuer and falls back to ConfigurationGroupID; a bundle with neither is
     * skipped. The set drops duplicates, so two bundles with issuer "CA1" give one entry.
     */
    private fun collectIssuers(certBundleList: List<Bundle>): HashSet<String> {
        val newCertSet = HashSet<String>()
        for (bundle in certBundleList) {
            val issuer = bundle.getString("CertificateIssuer") ?: bundle.getString("ConfigurationGroupID")
            issuer?.let { newCertSet.add(issuer) }
        }
        return newCertSet
    }

    /**
     * Looks up "certificate:" plus the identifier, e.g. "certificate:CA1", in the app preferences
     * first and checks the console preferences only when the app value is null or empty. It
     * returns true when neither file has the key. A key is removed only after
     * saveCertificateResponse returns, so a failed parse leaves it for the sweep and turns the
     * result false.
     */
    private fun migrateCertificate(identifier: String): Boolean {
        val consolePrefs: SharedPreferences = SDKContextHolder.getInstance().consolePreferences
        val appPrefs: SharedPreferences = SDKContextHolder.getInstance().appPreferences
        return try {
            val secureAppPreferenceCertificateString = appPrefs.getString(certificatePrefix + identifier, null)
            if (!TextUtils.isEmpty(secureAppPreferenceCertificateString)) {
                saveCertificateResponse(identifier, JSONObject(secureAppPreferenceCertificateString))
                appPrefs.edit().remove(certificatePrefix + identifier).apply()
            } else {
                val securePreferenceCertificateString = consolePrefs.getString(certificatePrefix + identifier, null)
                if (!TextUtils.isEmpty(securePreferenceCertificateString)) {
                    saveCertificateResponse(identifier, JSONObject(securePreferenceCertificateString))
                    consolePrefs.edit().remove(certificatePrefix + identifier).apply()
                }
            }
            true
        } catch (e: Exception) {
            LanriLorLog.error(tag, "Exception while migrating cert with issuer $identifier", e)
            false
        }
    }

    /**
     * Reads the IA record only from the app preferences; a missing or empty value counts as
     * success. If "Password" is absent, JSONObject.getString throws, and the catch returns false
     * with the entry kept.
     */
    private fun migrateIaCertificate(): Boolean {
        val consolePrefs = SDKContextHolder.getInstance().consolePreferences
        val appPrefs = SDKContextHolder.getInstance().appPreferences
        return try {
            val iaCertificateString = appPrefs.getString(certificatePrefix + "awIACertAuthAlias", null)
            if (!TextUtils.isEmpty(iaCertificateString)) {
                val secureAppPreferenceCertificateString = JSONObject(iaCertificateString)
                val data = secureAppPreferenceCertificateString.getString("Password")
                // A password that is empty or the literal "null" marks the record as not a
                // keystore, so it is dropped without being saved.
                if (TextUtils.isEmpty(data) || data.equals("null", ignoreCase = true)) {
                    LanriLorLog.debug(tag, "IA cert is not a keystore, so ignoring entry on upgrade")
                    removeIaCertAlias()
                    return true
                }
                // The IA certificate is saved under the issuer of the first CertificatesV2 bundle,
                // and that issuer is written unprefixed under awIACertAuthAlias in the console
                // preferences. With an empty list nothing is saved, yet the prefixed entry is
                // still removed and true is returned.
                val certBundleList = SDKContextHolder.getInstance().sdkSettings.getBundleList("CertificatesV2")
                if (certBundleList.isNotEmpty()) {
                    val bundle = certBundleList[0]
                    val issuer = bundle.getString("CertificateIssuer") ?: bundle.getString("ConfigurationGroupID")
                    if (issuer != null) {
                        saveCertificateResponse(issuer, secureAppPreferenceCertificateString)
                        consolePrefs.edit().putString("awIACertAuthAlias", issuer).apply()
                        LanriLorLog.debug(tag, "successfully set $issuer as IA on upgrade")
                    } else {
                        // Leaves the prefixed IA entry in place, so the sweep in
                        // migrateCertificatesFromPreferences tries it again under the identifier
                        // "awIACertAuthAlias".
                        return false
                    }
                }
                removeIaCertAlias()
                return true
            }
            LanriLorLog.debug(tag, "IA cert not available during migrate, skipping IA migrate")
            true
        } catch (e: Exception) {
            LanriLorLog.error(tag, "Exception while migrating cert IA cert", e)
            false
        }
    }

    /**
     * Edits only one file per call: the app preferences if they hold the key, otherwise the
     * console preferences, and nothing if neither does.
     */
    private fun removeIaCertAlias() {
        val consolePrefs = SDKContextHolder.getInstance().consolePreferences
        val appPrefs = SDKContextHolder.getInstance().appPreferences
        val editor: SharedPreferences.Editor = when {
            appPrefs.contains(certificatePrefix + "awIACertAuthAlias") -> appPrefs.edit()
            consolePrefs.contains(certificatePrefix + "awIACertAuthAlias") -> consolePrefs.edit()
            else -> return
        }
        editor.remove(certificatePrefix + "awIACertAuthAlias").apply()
    }

    /**
     * Same lookup order as removeIaCertAlias. The tunnel alias entry is deleted without being
     * migrated.
     */
    private fun removeTunnelCertAlias() {
        val consolePrefs = SDKContextHolder.getInstance().consolePreferences
        val appPrefs = SDKContextHolder.getInstance().appPreferences
        val editor: SharedPreferences.Editor = when {
            appPrefs.contains(certificatePrefix + tunnelCertAliasKey) -> appPrefs.edit()
            consolePrefs.contains(certificatePrefix + tunnelCertAliasKey) -> consolePrefs.edit()
            else -> return
        }
        editor.remove(certificatePrefix + tunnelCertAliasKey).apply()
    }

    private fun saveCertIdentifiers(newCertList: HashSet<String>) {
        // Replaces the whole stored set rather than adding to it.
        SDKContextHolder.getInstance().consolePreferences.edit().putStringSet("sdkCertIdentifiers", newCertList).apply()
    }


    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun getConsoleVersion(): ConsoleVersion {
        val consoleVersionString =
            SDKContextHolder.getInstance().consolePreferences.getString("console_version", "")
        val consoleVersion = try {
            ConsoleVersion.parse(consoleVersionString)
        } catch (ex: Exception) {
            ConsoleVersion.V8_0
        }
        return consoleVersion
    }

    /**
     * Returns null when getEntries gives null for the identifier or when anything throws. A
     * private key entry contributes the first certificate of its chain. An entry with a null alias
     * makes !! throw, which discards the whole map, and a repeated alias keeps the last
     * certificate.
     */
    fun getCertificateMap(identifier: String): Map<String, X509Certificate>? {
        return try {
            val bundleEntry = keyStore.getEntries(identifier)
            bundleEntry?.let {
                val certificateMap = HashMap<String, X509Certificate>()
                for (entry in bundleEntry) {
                    val certificatePair = when (entry) {
                        is SDKKeyStore.Entry.PrivateKeyEntry -> {
                            entry.alias!! to entry.certificateChain[0] as X509Certificate
                        }
                        is SDKKeyStore.Entry.CertificateEntry -> {
                            entry.alias!! to entry.certificate
                        }
                        else -> {
                            // Entry kinds other than the two handled ones add nothing to the map.
                            continue
                        }
                    }
                    certificateMap[certificatePair.first] = certificatePair.second
                }
                certificateMap
            }
        } catch (exception: Exception) {
            LanriLorLog.error(tag, "Unable to retrieve and create keystore with Identifier $identifier", exception)
            null
        }
    }

    @Throws(CertificateException::class, KeyStoreException::class)
    fun createPkcs12KeyStore(identifier: String): KeyStore? {
        return try {
            val entries = keyStore.getEntries(identifier)
            entries?.let {
                KeyStore.getInstance("PKCS12").also { p12KeyStore ->
                    p12KeyStore.load(null)
                    it.forEach { keyStoreEntry ->
                        when (keyStoreEntry) {
                            is SDKKeyStore.Entry.PrivateKeyEntry -> {
                                p12KeyStore.setKeyEntry(
                                    keyStoreEntry.alias,
                                    keyStoreEntry.privateKey, null,
                                    keyStoreEntry.certificateChain
                                )
                            }
                            is SDKKeyStore.Entry.CertificateEntry -> {
                                p12KeyStore.setCertificateEntry(keyStoreEntry.alias, keyStoreEntry.certificate)
                            }
                            else -> {

                            }
                        }
                    }
                }
            }
        } catch (exception: Exception) {
            LanriLorLog.error(tag, "Unable to retrieve and create keystore with Identifier $identifier", exception)
            null
        }
    }

    /**
     * Works like createPkcs12KeyStore but strips the "identifier-" prefix from each alias. For
     * identifier "CA1", alias "CA1-client" becomes "client", while an alias without that prefix is
     * kept unchanged.
     */
    fun createPrefixedKeyStore(identifier: String): KeyStore? {
        return try {
            val entries = keyStore.getEntries(identifier)
            entries?.let {
                KeyStore.getInstance("PKCS12").also { p12KeyStore ->
                    p12KeyStore.load(null)
                    it.forEach { keyStoreEntry ->
                        when (keyStoreEntry) {
                            is SDKKeyStore.Entry.PrivateKeyEntry -> {
                                p12KeyStore.setKeyEntry(
                                    keyStoreEntry.alias?.removePrefix("$identifier-"),
                                    keyStoreEntry.privateKey, null,
                                    keyStoreEntry.certificateChain
                                )
                            }
                            is SDKKeyStore.Entry.CertificateEntry -> {
                                p12KeyStore.setCertificateEntry(
                                    keyStoreEntry.alias?.removePrefix("$identifier-"), keyStoreEntry.certificate
                                )
                            }
                            else -> {

                            }
                        }
                    }
                }
            }
        } catch (exception: Exception) {
            LanriLorLog.error(tag, "Unable to retrieve and create keystore with Identifier $identifier", exception)
            null
        }
    }

    /**
     * Migrate certificates from preferences to SDKKeyStore.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun migrateCertificatesFromPreferences(): Boolean {
        // Order matters: the IA record is handled first, then the per-issuer keys, then the tunnel
        // alias is deleted, then the sweep runs, and finally the issuer set is saved. Each earlier
        // step removes its keys with apply, which updates the in-memory preferences at once, so
        // the sweep never sees those keys again.
        LanriLorLog.debug(tag, "Started Migrating certificate data from preferences to SDK KeyStore")

        val appPrefs: SharedPreferences = SDKContextHolder.getInstance().appPreferences
        val certBundleList: List<Bundle> = SDKContextHolder.getInstance().sdkSettings.getBundleList("CertificatesV2")
        var migrateStatus: Boolean = migrateIaCertificate()
        val newCertList = collectIssuers(certBundleList)
        certBundleList.forEach {
            // Only CertificateIssuer is read here. A bundle carrying only ConfigurationGroupID
            // still lands in newCertList, but its record is migrated only if the sweep picks it
            // up.
            val identifier = it.getString("CertificateIssuer")
            identifier?.let {
                // Once false, the status never returns to true; later successes cannot hide an
                // earlier failure.
                if (migrateCertificate(it) != true && migrateStatus != false) {
                    migrateStatus = false
                }
            }
        }
        removeTunnelCertAlias()
        val editor: SharedPreferences.Editor = appPrefs.edit()
        // Every remaining app preference is treated as a certificate record, and the prefix is
        // stripped to form the identifier; a key without the prefix is used as it is. A non-string
        // value or invalid JSON throws, which keeps that key and marks the migration failed.
        appPrefs.all.forEach {
            try {
                val key: String = it.key
                val value: String? = appPrefs.getString(key, null)
                saveCertificateResponse(
                    key.removePrefix(certificatePrefix),
                    JSONObject(value)
                )
                editor.remove(key)
            } catch (e: Exception) {
                LanriLorLog.error(tag, "Exception while migrating cert with issuer ${it.key}", e)
                migrateStatus = false
            }
        }
        // All removals queued during the sweep are written by this single apply.
        editor.apply()
        // The issuer set is saved even when migration failed.
        saveCertIdentifiers(newCertList)

        if (migrateStatus == false) {
            // Failure is reported through ReportAdapterUtil as CERT_DATA_MIGRATE_FAILED, in
            // addition to the boolean result.
            ReportAdapterUtil.reportPreferenceError(
                SDKContextHolder.getInstance().context.applicationContext,
                PreferenceErrorListener.PreferenceErrorCode.CERT_DATA_MIGRATE_FAILED,
                "Migrating data failed from secure preferences to keystore"
            )
            LanriLorLog.debug(tag, "Migrating data failed from preferences to keystore")
        } else {
            LanriLorLog.debug(tag, "Migrated certificate data from preferences to SDK KeyStore")
        }
        return migrateStatus
    }

    /**
     * Parse a base64 certificate string into a certificate response.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    @Throws(CertificateException::class)
    fun parseCertificateString(identifier: String, certificateString: String): CertificateFetchResponse? {
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, and that exception
            // is not caught here.
            val bytesToDecode: ByteArray = Base64.decode(certificateString, Base64.DEFAULT)
            val consoleVersion = getConsoleVersion()
            // For older consoles the decoded bytes are opened as PKCS12 with an empty password
            // through OpenSslCipher. Newer consoles send the certificate bytes themselves, which
            // go straight to CertificateFactory.
            if (consoleVersion.isOlderThan(ConsoleVersion.V9_2_0)) {
                // the data is PKCS12; take the first PEM certificate out of it
                val openSsl: OpenSslCipher? = OpenSslCipher.getInstance()
                // If OpenSslCipher.getInstance returns null, the safe call leaves
                // decodedCertString null, and the method returns null after the warning.
                val decodedCertString: Array<String>? = openSsl?.parsePkcs12(bytesToDecode, "")
                if (decodedCertString != null && decodedCertString.isNotEmpty()) {
                    // Only the first PEM string is used. "-----BEGIN
                    // CERTIFICATE-----\nMIIB...\n-----END CERTIFICATE-----" is reduced to
                    // "MIIB...\n" before the second Base64 decode.
                    val certString = decodedCertString[0].replace(certificateBeginMarker, "")
                        .replace(certificateEndMarker, "")
                    val certStringBytes: ByteArray = Base64.decode(certString, Base64.DEFAULT)
                    val certificate: X509Certificate =
                        CertificateFactory.getInstance("X.509")
                            .generateCertificate(ByteArrayInputStream(certStringBytes)) as X509Certificate
                    return CertificateFetchResponse.X509CertificateResponse(identifier, certificate)
                }
                LanriLorLog.warn(tag, "Unable to create X509Certificate from pkcs12")
                return null
            }
            val certificate: X509Certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(bytesToDecode)) as X509Certificate
            return CertificateFetchResponse.X509CertificateResponse(identifier, certificate)
        } catch (certificateException: CertificateException) {
            LanriLorLog.warn(
                tag,
                "Certificate exception while generating certificateString with $identifier"
            )
            throw certificateException
        }
    }

    /**
     * Parse certificate string from jsonResponse.
     */
    @Throws(
        CertificateException::class,
        KeyStoreException::class,
        JSONException::class,
        NoSuchAlgorithmException::class,
        IOException::class
    )
    /**
     * Both "Pkcs12" and "Password" must be present, because getString throws JSONException for a
     * missing key; "Password" is read only once the data is non-empty. Empty or "null" data
     * returns null after a warning. An empty password sends the data to parseCertificateString,
     * and any other password loads the data as a PKCS12 store, where a wrong password fails with
     * IOException. Every exception is logged and rethrown.
     */
    fun parseCertificateResponse(identifier: String, certificateResponse: JSONObject)
            : CertificateFetchResponse? {
        try {
            val certificateData = certificateResponse.getString("Pkcs12")
            if (!TextUtils.isEmpty(certificateData) && !certificateData.equals("null", ignoreCase = true)) {
                val password = certificateResponse.getString("Password")
                if (TextUtils.isEmpty(password) || password.equals("null", ignoreCase = true)) {
                    return parseCertificateString(identifier, certificateData)
                } else {
                    val keyStore: KeyStore =
                        KeyStore.getInstance("PKCS12")
                    val decodedBytes: ByteArray = Base64.decode(certificateData, Base64.DEFAULT)
                    val pkcsInputStream = ByteArrayInputStream(decodedBytes)
                    keyStore.load(pkcsInputStream, password.toCharArray())

                    // The password is not carried in the response, so the later import reads
                    // entries with a null protection parameter.
                    return CertificateFetchResponse.KeyStoreResponse(identifier, keyStore)
                }
            }
            LanriLorLog.warn(
                tag,
                "Attempting to store invalid certificate in SDK Keystore. Ignoring."
            )
            return null
        } catch (exception: Exception) {
            LanriLorLog.error(
                tag,
                "Exception while parsing certificate data with issuer $identifier",
                exception
            )
            throw exception
        }
    }

    /**
     * Save certificate response into SDKKeyStore.
     */
    @Throws(
        CertificateException::class,
        KeyStoreException::class,
        JSONException::class,
        NoSuchAlgorithmException::class,
        IOException::class
    )
    /**
     * A null parse result stores nothing and leaves existing entries for the identifier untouched.
     * The callers still remove the preference key afterwards.
     */
    fun saveCertificateResponse(identifier: String, certificateResponse: JSONObject) {
        try {
            val response = parseCertificateResponse(identifier, certificateResponse)
            response?.let {
                storeFetchResponse(response)
            }
        } catch (exception: Exception) {
            LanriLorLog.error(tag, "Exception while saving certificate data with issuer $identifier", exception)
            throw exception
        }
    }

    /**
     * Store X509Certificate in SDKKeyStore.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    @Throws(KeyStoreException::class, CertificateParsingException::class)
    fun storeCertificate(identifier: String, certificate: X509Certificate) {
        try {
            // The entry is saved without an explicit alias, so its alias comes from the entry's
            // constructor.
            keyStore.save(
                identifier,
                SDKKeyStore.Entry.CertificateEntry(
                    certificate = certificate
                )
            )
        } catch (certificateException: CertificateException) {
            LanriLorLog.warn(
                tag,
                "Certificate exception while generating certificateString with $identifier"
            )
            throw certificateException
        }
    }

    /**
     * Store CertificateFetchResponse in SDKKeyStore.
     */
    fun storeFetchResponse(certificateFetchResponse: CertificateFetchResponse) {
        val identifier = certificateFetchResponse.identifier
        // All entries for the identifier are cleared first, so a response replaces the stored set
        // rather than merging with it. If the import throws partway, only the entries saved before
        // the failure remain.
        keyStore.removeEntries(identifier)
        if (certificateFetchResponse is CertificateFetchResponse.KeyStoreResponse) {
            // No password is passed, so importKeyStore reads every alias with a null protection
            // parameter.
            importKeyStore(identifier, certificateFetchResponse.keyStore)
        } else if (certificateFetchResponse is CertificateFetchResponse.X509CertificateResponse) {
            storeCertificate(identifier, certificateFetchResponse.certificate)
        }
    }

    /**
     * Import KeyStore [KeyStore] into SDKKeyStore
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    @Throws(
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        IOException::class,
        UnrecoverableEntryException::class,
        CertificateParsingException::class
    )
    /**
     * Copies each alias of the given store into the SDKKeyStore under the identifier and keeps the
     * original alias. Private key entries keep their full chain, trusted certificate entries
     * become certificate entries, and any other kind, such as a secret key, is skipped.
     * UnrecoverableEntryException is not caught here, so it propagates without this method's log
     * line.
     */
    fun importKeyStore(identifier: String, keyStore: KeyStore, password: String? = null) {
        try {
            val aliases = keyStore.aliases().iterator()
            aliases.forEach {
                // Without a password a null protection parameter is passed, so a private key entry
                // must be readable without a per-entry password once the store itself is loaded.
                val protection = if (password != null && keyStore.isKeyEntry(it))
                    KeyStore.PasswordProtection(password.toCharArray()) else null
                val entry = keyStore.getEntry(it, protection)
                var newEntry: SDKKeyStore.Entry? = null
                when (entry) {
                    is KeyStore.PrivateKeyEntry -> {
                        newEntry = SDKKeyStore.Entry.PrivateKeyEntry(it, entry.privateKey, entry.certificateChain)
                    }

                    is KeyStore.TrustedCertificateEntry -> {
                        newEntry = SDKKeyStore.Entry.CertificateEntry(
                            it,
                            entry.trustedCertificate as X509Certificate
                        )
                    }
                }
                // Each entry is saved as soon as it is read, so a failure on a later alias leaves
                // the earlier ones in the SDKKeyStore.
                newEntry?.let { certEntry ->
                    this.keyStore.save(identifier, certEntry)
                }
            }
        } catch (keyStoreException: KeyStoreException) {
            LanriLorLog.error(tag, "KeyStore exception while reading keystore with $identifier", keyStoreException)
            throw keyStoreException
        } catch (noSuchAlgorithmException: NoSuchAlgorithmException) {
            LanriLorLog.error(tag, "pkcs12 keystore not available with $identifier", noSuchAlgorithmException)
            throw noSuchAlgorithmException
        } catch (ioException: IOException) {
            LanriLorLog.error(tag, "invalid key store with $identifier", ioException)
            throw ioException
        }
    }

    companion object {
        private const val tunnelCertAliasKey = "tunnelsdkclientcertalias"
        /**
         * Every certificate preference key starts with this prefix; it is stripped to recover the
         * identifier.
         */
        private const val certificatePrefix = "certificate:"
        /**
         * The begin marker includes its trailing newline, so removing it leaves no leading line
         * break before the Base64 text.
         */
        private const val certificateBeginMarker = "-----BEGIN CERTIFICATE-----\n"
        private const val certificateEndMarker = "-----END CERTIFICATE-----"
    }
}
