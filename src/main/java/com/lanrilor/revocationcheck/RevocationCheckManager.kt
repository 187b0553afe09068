/*
 * Checks X.509 certificate chains for revocation per role, keeping one checker per role, a stored
 * OcspConfig per role and a store of earlier responses. Construction checks SDK initialization and
 * then starts a background coroutine that moves legacy flat preference keys into per-role JSON
 * configs. getRevocationConfig waits for that job before it reads, so callers do not see the state
 * before migration. checkRevocation reads the config, looks up the earlier response by leaf
 * fingerprint, runs the role's checker, stores the result unless its status is 2, and posts to
 * registered listeners on the main thread when the usage policy denies use. Changing a config or
 * replacing a checker queues deletion of that role's stored responses.
 */
package com.lanrilor.revocationcheck

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import androidx.annotation.WorkerThread
import app.queue.TaskFuture
import app.queue.TaskQueueManager
import com.lanrilor.app.ComponentMarker
import com.lanrilor.crypto.openssl.OpenSslCipher
import com.lanrilor.sdk.certificate.CertificateManager
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.sdk.context.SDKContextException
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.CertificateUtils
import com.lanrilor.util.ensureSdkInitialized
import java.security.cert.X509Certificate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

@ComponentMarker
class RevocationCheckManager(context: Context, private val sdkContext: SDKContext, private val certificateUtils: CertificateUtils, private val certificateManager: CertificateManager, private val openSSLCryptUtil: OpenSslCipher) {
    /**
     * Stored responses, keyed by role and the leaf certificate's SHA-256 fingerprint.
     */
    private val revocationStore = RevocationStatusStore(context)
    /**
     * Listeners told about responses whose usage policy forbids use; guarded by its own monitor
     * because adds and removes can run on other threads than the main-thread notifications.
     */
    private val callbacks = mutableListOf<ResponseListener>()
    /**
     * One checker per role id, filled lazily by getChecker or replaced by setChecker, and accessed
     * only under its own lock.
     */
    private val checkers = SparseArray<RevocationChecker>()
    private val handler = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(Dispatchers.Default)

    init {
        ensureSdkInitialized()
    }

    /**
     * Declared after the init block, so it launches only once ensureSdkInitialized has passed;
     * syncWithMigration joins it before any config read.
     */
    private val migrationJob: Job = scope.launch { migrateLegacySettings() }

    /**
     * Returns the role's checker, creating an OcspRevocationChecker on first use; the config is
     * pushed on every call, outside the checkers lock, so a changed config takes effect on the
     * next check without a new checker.
     */
    private fun getChecker(role: Int): RevocationChecker {
        return synchronized(checkers) { checkers.get(role)?:run {
            // The trust-store callback passes true to getTrustedCertificates whenever the config's
            // preference is anything other than PREFERENCE_0.
            OcspRevocationChecker({ config -> certificateManager.getTrustedCertificates(config.preference != OcspConfig.PREFERENCE_0) } , openSSLCryptUtil, certificateUtils).also { it->
                checkers.put(role, it)
            }
        } }.also {
            it.setConfig(getRevocationConfig(role))
        }
    }

    /**
     * For example, role 3 gives RevocationConfig:Role3, the key that migration fills from the
     * smime_* values.
     */
    private fun configKey(@RevocationRoles.RoleAnnotation role: Int): String {
        return "RevocationConfig:Role$role"
    }

    /**
     * Defaults for absent legacy keys match the defaults in getRevocationConfig, so a device with
     * no legacy values ends up with an explicit config that has enabled set to 0.
     */
    private fun migrateLegacySettings() {
        ensureSdkInitialized()
        val sp = sdkContext.consolePreferences
        //revocation check migration
        if (!sp.getBoolean("IsRevocationConfigMigrationDone", false)) {
            val tlsOcspEnabledSettings = sp.getInt("tls_ocsp_enabled", 0)
            val tlsEnforceNonceSettings = sp.getInt("tls_revocation_check_enforce_nonce", 0)
            val tlsOCSPurl = sp.getString("tls_revocation_check_url", "")
            val tlsUseAia = sp.getInt("tls_revocation_check_use_aia", 1)
            val tlsRevocationCheckType = sp.getInt("tls_revocation_check_type", 0)
            val tlsRevocationStatusTTL = sp.getInt("tls_revocation_status_ttl", 7)
            val tlsPreferredTrustStore = sp.getInt("tls_revocation_check_preferred_trust_store", 0)
            val tlsStrictnessSetting = sp.getInt("tls_revocation_check_strictness_setting", 0)
            val tlsOcspConfig = OcspConfig.Builder()
                .setEnabled(tlsOcspEnabledSettings)
                .setEnforceNonce(tlsEnforceNonceSettings)
                .setUrl(tlsOCSPurl!!)
                .setUseAia(tlsUseAia)
                .setType(tlsRevocationCheckType)
                .setTtl(tlsRevocationStatusTTL)
                .setPreference(tlsPreferredTrustStore)
                .setStrictness(tlsStrictnessSetting)
                .build()
            // Legacy tls_* values become the role 1 config.
            sdkContext.consolePreferences.edit().putString(configKey(1), tlsOcspConfig.toJson()).apply()

            val smimeOcspEnabledSettings = sp.getInt("smime_ocsp_enabled", 0)
            val smimeEnforceNonceSettings = sp.getInt("smime_revocation_check_enforce_nonce", 0)
            val smimeOCSPurl = sp.getString("smime_revocation_check_url", "")
            val smimeUseAia = sp.getInt("smime_revocation_check_use_aia", 1)
            val smimeRevocationCheckType = sp.getInt("smime_revocation_check_type", 0)
            val smimeRevocationStatusTTL = sp.getInt("smime_revocation_status_ttl", 7)
            val smimePreferredTrustStore = sp.getInt("smime_revocation_check_preferred_trust_store", 0)
            val smimeStrictnessSetting = sp.getInt("smime_revocation_check_strictness_setting", 0)
            val smimeOcspConfig = OcspConfig.Builder()
                .setEnabled(smimeOcspEnabledSettings)
                .setEnforceNonce(smimeEnforceNonceSettings)
                .setUrl(smimeOCSPurl!!)
                .setUseAia(smimeUseAia)
                .setType(smimeRevocationCheckType)
                .setTtl(smimeRevocationStatusTTL)
                .setPreference(smimePreferredTrustStore)
                .setStrictness(smimeStrictnessSetting)
                .build()
            // Legacy smime_* values become the role 3 config.
            sdkContext.consolePreferences.edit().putString(configKey(3), smimeOcspConfig.toJson()).apply()

            // Legacy keys are removed only after both new configs have been written.
            sp.edit()
                .remove("tls_ocsp_enabled")
                .remove("tls_revocation_check_enforce_nonce")
                .remove("tls_revocation_check_url")
                .remove("tls_revocation_check_use_aia")
                .remove("tls_revocation_check_type")
                .remove("tls_revocation_status_ttl")
                .remove("tls_revocation_check_preferred_trust_store")
                .remove("tls_revocation_check_strictness_setting")
                .remove("smime_ocsp_enabled")
                .remove("smime_revocation_check_enforce_nonce")
                .remove("smime_revocation_check_url")
                .remove("smime_revocation_check_use_aia")
                .remove("smime_revocation_check_type")
                .remove("smime_revocation_status_ttl")
                .remove("smime_revocation_check_preferred_trust_store")
                .remove("smime_revocation_check_strictness_setting")
                .apply()
            // Written last; while this flag is false, each new manager runs the migration again.
            sp.edit().putBoolean("IsRevocationConfigMigrationDone", true).apply()
            LanriLorLog.debug(TAG,"Config Migrated")
        }
    }

    private fun notifyCallbacks(@RevocationRoles.RoleAnnotation role: Int, response: RevocationCheckResponse) {
        // The listeners run later on the main thread over a copy of the list taken under the lock.
        handler.post {
            synchronized(callbacks) { callbacks.toList() }.forEach { callback ->
                callback.onResponse(role, response)
            }
        }
    }

    /**
     * Blocks the calling thread until migration finishes, so config reads cannot fall back to
     * defaults while legacy values are still being moved.
     */
    private fun syncWithMigration() {
        return runBlocking { if(!migrationJob.isCompleted) migrationJob.join() }
    }

    @WorkerThread
    @Throws(SDKContextException::class)
    fun checkRevocation(@RevocationRoles.RoleAnnotation role: Int, chain: Array<X509Certificate>): RevocationCheckResponse? {
        ensureSdkInitialized()
        if (!isRevocationEnabled(role)) return null
        // The alias is the SHA-256 fingerprint of the leaf certificate;
        // chain[0] throws on an empty chain before the checker can report it.
        val sha256 = certificateUtils.sha256Fingerprint(chain[0])
        // Null when nothing is stored or the entry was deleted.
        val previousResponse = revocationStore.getResponse(role, sha256)
        val response = getChecker(role).check(chain, previousResponse)
        LanriLorLog.debug(TAG,"Revocation Status: ${response.status}")
        LanriLorLog.debug(TAG,"Certificate Usage Policy: ${response.usagePolicy}")

        // A status-2 response is returned but not stored, so an earlier stored response for this
        // leaf stays in place for the next check.
        if (response.status != 2) {
            revocationStore.saveResponse(role, certificateUtils.sha256Fingerprint(chain[0]), response)
        }
        // Listeners hear only about denied usage; results that allow usage go to the caller alone.
        if (!response.usagePolicy.allowUsage){
            notifyCallbacks(role, response)
        }
        return response
    }

    @JvmOverloads
    fun clearCache(@RevocationRoles.RoleAnnotation role: Int? = null): TaskFuture<Boolean>? {
        LanriLorLog.debug(TAG,"clearCache() called");
        return TaskQueueManager.getInstance().submitRunnable(TAG) {
            revocationStore.deleteResponses(role)
            LanriLorLog.debug(TAG, "RevocationCheckResponse cache cleared for ${role ?: "All"} role.")
        }
    }

    /**
     * A missing or blank entry gives a default config with enabled 0, TTL 7 and AIA 1, the same
     * values migration uses for absent legacy keys. A stored value must parse, since a null from
     * fromJson throws NullPointerException at the !!.
     */
    fun getRevocationConfig(@RevocationRoles.RoleAnnotation role: Int): OcspConfig {
        syncWithMigration()
        val raw = sdkContext.consolePreferences.getString(configKey(role), null)
        return if (raw.isNullOrBlank()) {
            OcspConfig.Builder()
                .setEnabled(0)
                .setEnforceNonce(0)
                .setUrl("")
                .setUseAia(1)
                .setType(0)
                .setTtl(7)
                .setPreference(0)
                .setStrictness(0)
                .build()
        } else {
            OcspConfig.fromJson(raw)!!
        }
    }

    fun isRevocationEnabled(@RevocationRoles.RoleAnnotation role: Int): Boolean {
        // Only exactly 1 counts as enabled; 0 or any other value returns false.
        return getRevocationConfig(role).enabled == 1
    }

    @Throws(SDKContextException::class)
    fun clearAllCaches() {
        ensureSdkInitialized()
        clearCache()
    }

    @Throws(SDKContextException::class)
    fun resetRevocationConfig(@RevocationRoles.RoleAnnotation role: Int) {
        ensureSdkInitialized()
        syncWithMigration()
        clearCache(role)
        sdkContext.consolePreferences.edit().remove(configKey(role)).apply()
    }

    /**
     * Listeners are matched by equals; removing one that was never added changes nothing.
     */
    fun removeCallback(callback: ResponseListener) {
        synchronized(callbacks) {
            callbacks.remove(callback)
        }
    }

    fun addCallback(callback: ResponseListener) {
        synchronized(callbacks) {
            callbacks.add(callback)
        }
    }

    /**
     * Stored responses for the role are queued for deletion first; the new checker gets the role's
     * config from getChecker on its next use.
     */
    fun setChecker(@RevocationRoles.RoleAnnotation role: Int, checker: RevocationChecker) {
        clearCache(role)
        synchronized(checkers) { checkers.put(role, checker) }
    }

    /**
     * Removes only when the registered checker equals the given one, so a caller holding an old
     * checker cannot drop its replacement; afterwards getChecker builds a fresh
     * OcspRevocationChecker.
     */
    fun removeChecker(@RevocationRoles.RoleAnnotation role: Int, checker: RevocationChecker) {
        synchronized(checkers) {
            val current = checkers.get(role)
            if (current == checker) {
                checkers.remove(role)
            }
        }
    }

    @Throws(SDKContextException::class)
    fun setRevocationConfig(@RevocationRoles.RoleAnnotation role: Int, config: OcspConfig) {
        syncWithMigration()
        LanriLorLog.debug(TAG,"setRevocationCheckConfig() called with $config");
        ensureSdkInitialized()
        // An equal config leaves stored responses alone; only a changed config clears them and
        // rewrites the key.
        if (getRevocationConfig(role) == config) {
            return
        }
        clearCache(role)
        sdkContext.consolePreferences.edit().putString(configKey(role), config.toJson()).apply()
    }

    companion object {
        private const val TAG = "RevocationCheckManager"
    }
}
