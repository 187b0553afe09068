/*
 * Keeps the stored pin configuration in step with pins delivered by a device service and holds
 * related pinning flags. syncPins clears device-service hosts missing from a response and calls
 * persist for each entry, which replaces that host's pins. V2 pins arrive as Base64 certificates
 * and are converted into the hex public-key form that PinBasedTrustManager computes. The failure
 * flag lives in SharedPreferences, strict mode exists both as an instance field and as a
 * per-thread value, and the refresh interval and strict setting come from app metadata.
 */
package com.lanrilor.certpinning

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.lanrilor.app.ComponentMarker
import com.lanrilor.certpinning.hostpinning.CertPinRepository
import com.lanrilor.certpinning.service.PinnedKeyMap
import com.lanrilor.net.ServerAddress
import com.lanrilor.sdk.AppInfoReader
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.sdk.context.SDKContextHolder
import com.lanrilor.storage.entity.CertificateRecord
import com.lanrilor.storage.entity.HostRecord
import com.lanrilor.storage.entity.PinSource
import com.lanrilor.storage.entity.PinVersion
import com.lanrilor.util.LanriLorLog
import org.koin.java.KoinJavaComponent
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit

@ComponentMarker
open class PinningState(private val pinningContext: SSLPinningContext) {

    var currentHost: String? = null
    private val repository: CertPinRepository = pinningContext.repository
    /**
     * Instance flag, separate from the thread-local value read by isStrictModeActive.
     */
    var isStrictMode: Boolean = false

    val serviceUri: ServerAddress?
        get() = pinningContext.deviceServiceUri

    /**
     * Fetched from Koin on every access rather than cached.
     */
    private val preferences: SharedPreferences
        get() {
            val context = KoinJavaComponent.get(SDKContext::class.java)
            return context.consolePreferences
        }

    /**
     * Persisted under "certPinningFailed", defaulting to false; the setter uses apply, so the
     * write reaches disk asynchronously.
     */
    open var isCertPinningFailed: Boolean
        get() {
            val failing = preferences.getBoolean("certPinningFailed", false)
            LanriLorLog.verbose("CertPinning", "returning cert pinning state equals $failing")
            return failing
        }
        set(pinningFailed) {
            LanriLorLog.verbose("CertPinning", "setting cert pinning state to " + pinningFailed)
            preferences.edit().putBoolean("certPinningFailed", pinningFailed).apply()
        }

    /**
     * An existing record for the hostname is returned as is, so a differing source or pin version
     * on the passed record is not applied.
     */
    private fun getOrCreateHost(host: HostRecord): HostRecord {
        val hostname = repository.findByHostname(host.host)
        if (hostname != null) return hostname
        val id = repository.insertCertPin(host)
        host.id = id
        return host
    }

    /**
     * V1 pins are already in stored form. Any other version is decoded as Base64 certificate bytes
     * and turned into the hex of its public key. Any failure returns the input unchanged.
     */
    private fun convertPin(hostRecord: HostRecord, pin: String): String {
        if (hostRecord.pinVersion == PinVersion.V1) {
            return pin
        }
        return try {
            val certificateFactory = CertificateFactory.getInstance("X.509")
            val bytes = Base64.decode(pin, Base64.NO_WRAP)
            val certificate = certificateFactory.generateCertificate(bytes.inputStream())
            val encoded = certificate.publicKey.encoded
            val convertedPin = encoded.bytesToHex()
            convertedPin
        } catch (e: Exception) {
            LanriLorLog.notice(TAG, "Pin V2 could not be processed, returning original pin.", e)
            pin
        }
    }

    private fun clearDsPins() {
        val records = repository.getAllCertPins()
        val hosts = records.filter { it.pinSource == PinSource.DS }
        hosts.forEach { clearHostData(it.host) }
    }

    /**
     * Unknown hostnames are ignored; a found record is passed to replaceCertPin.
     */
    private fun clearHostData(hostname: String) {
        LanriLorLog.debug(TAG, "clearHostData() called with: hostname = [$hostname]")
        val hostRecord = repository.findByHostname(hostname)
        hostRecord?.let { repository.replaceCertPin(it) }
    }

    fun persist(hostname: String, response: PinnedKeyMap.PinnedKeyEntry?, source: PinSource): Boolean {
        LanriLorLog.debug(
            TAG,
            "persist() called with: hostname = [$hostname], response = [$response], source = [$source]"
        )
        // A missing or empty entry counts as success after clearing the host.
        if (response == null || response.values.isEmpty()) {
            LanriLorLog.debug(TAG, "Cleaning pinning info for $hostname")
            clearHostData(hostname)
            return true
        } else {
            var insertResult: Boolean

            // The host record is keyed by the entry's keyName; the hostname argument serves only
            // the log and the clearing branch.
            val hostRecord = getOrCreateHost(HostRecord(response.keyName, source))
            insertResult = hostRecord.id >= 0
            if (insertResult) {
                // Existing pins are deleted first so the stored set equals the response; a
                // negative id means the host insert failed and deletion is skipped.
                repository.deletePinsForHost(hostRecord.id)
            }
            for (pin in response.values) {
                LanriLorLog.debug(TAG, "persisting ssl pin $pin")
                val value = convertPin(hostRecord, pin)
                // The non-short-circuit and still evaluates every insert after a failure, while
                // the overall result stays false.
                insertResult = insertResult and (repository.insertPin(CertificateRecord(hostRecord.id, value, null)) >= 0)
            }
            return insertResult
        }
    }

    fun syncPins(response: PinnedKeyMap?): Boolean {
        if (response == null || response.entries.isNullOrEmpty()) {
            // nothing received: drop all pins that came from the device service
            clearDsPins()
            return true
        }
        val records = repository.getAllCertPins()
        val hosts = records.filter { it.pinSource == PinSource.DS }
        val seen = hosts.map { it.host }
        val current = response.entries.map { it.keyName }
        // hosts that are no longer in the response lose their pins
        (seen - current).forEach { clearHostData(it) }
        val results = response.entries.map { entry ->
            // adds if not present
            persist(entry.keyName, entry, PinSource.DS)
        }
        return if (results.isNotEmpty()) results.all { it } else true
    }

    /**
     * Leaves the thread-local strict flag and the persisted failure flag untouched.
     */
    fun reset() {
        repository.clear()
        currentHost = ""
        isStrictMode = false
    }

    companion object {
        private const val REFRESH_INTERVAL_KEY = "com.lanrilor.certpinning.refresh.interval"
        private const val REFRESH_INTERVAL_UNIT_KEY = "com.lanrilor.certpinning.refresh.interval.unit"
        private const val TAG = "PinningState"

        /**
         * Each thread sees only its own value; threads that never set it read false.
         */
        private val strictFlag = ThreadLocal<Boolean>()

        @JvmStatic
        fun getRefreshInterval(): Long {
            val sdkContext = SDKContextHolder.getInstance()
            val metaData = AppInfoReader.getAppMetaData(sdkContext.context)
            val timeunit = metaData.getString(REFRESH_INTERVAL_UNIT_KEY, TimeUnit.DAYS.name)
            val timeout = metaData.getInt(REFRESH_INTERVAL_KEY, 1)
            return timeout.toLong().let { TimeUnit.valueOf(timeunit!!).toMillis(it) }
        }

        @JvmStatic
        fun isStrictEnabled(context: Context): Boolean {
            val metaData = AppInfoReader.getAppMetaData(context)
            return metaData.getBoolean("com.lanrilor.certpinning.strict", false)
        }

        @JvmStatic
        fun isStrictModeActive(): Boolean {
            return strictFlag.get() ?: false
        }

        @JvmStatic
        fun setStrictModeActive(strict: Boolean) {
            strictFlag.set(strict)
        }
    }
}
