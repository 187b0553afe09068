/*
 * Keeps an unlock token in memory and saves its rs1 bytes in shared preferences, encrypted with
 * AES-GCM under a keystore key. Construction goes through obtain, which makes one shared instance;
 * its init first checks for a reboot, then makes sure the key exists. storeToken encrypts and
 * saves rs1 and tells listeners; waitForToken rebuilds a token from key-manager storage and puts
 * the decrypted rs1 into it. The in-memory token field is shared by every method, and the saved
 * entry is removed on refresh or after a detected reboot.
 */
package com.lanrilor.keymanagement.unifiedpin.hwbacked

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import com.lanrilor.crypto.AesGcmCipher
import com.lanrilor.crypto.SDKAndroidKeystore
import com.lanrilor.crypto.SDKAndroidKeystoreException
import com.lanrilor.crypto.keyderivation.SecureBuffers
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent
import com.lanrilor.sdk.context.SDKContextHolder
import com.lanrilor.storage.PreferenceErrorListener
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.ArrayUtils
import com.lanrilor.util.ReportAdapterUtil
import com.lanrilor.util.StringUtils
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Token storage whose rs1 is encrypted with a hardware keystore key.
 * Client can use [addListener] method to get notification when a token is stored.
 */
@RequiresApi(Build.VERSION_CODES.M)
class HwBackedTokenStorage @Throws(SDKAndroidKeystoreException::class) private constructor(
    private val appContext: Context,
    looper: Looper
) : TokenManager {

    private val keystoreManager: SDKAndroidKeystore = SDKAndroidKeystore.create(appContext)
    /**
     * Listener calls go through a Handler on the looper passed to the first obtain call.
     */
    private val listenerManager: ListenerRegistry = ListenerRegistry(Handler(looper))
    private val preferences: SharedPreferences = SDKContextHolder.getInstance().consolePreferences
    /**
     * The allowed gap, in milliseconds, between the saved boot time and the current boot time
     * before the device counts as rebooted.
     */
    private val bootTimeToleranceMs = 5000

    private var token: UnifiedPinToken? = null

    init {
        // Runs before the key check because it may delete the key; the check below then creates a
        // fresh one in the same init.
        invalidateIfRebooted()
        if (!keystoreManager.keyExists(HW_KEY_ALIAS)) {
            keystoreManager.createKey(HW_KEY_ALIAS)
        }
    }

    override fun refresh() {
        LanriLorLog.debug(
            "PBEStorage", "Resetting token in hw storage"
        )
        // Removes the saved rs1 first and then clears the in-memory token through start, so
        // neither copy remains.
        preferences.edit().remove(ENCRYPTED_RS1_KEY).apply()
        start()
    }

    override fun isLocked(): Boolean = token != null

    override fun start() {
        token = null
    }

    override fun isRunning(): Boolean = true

    override fun getToken(): UnifiedPinToken? {
        return token
    }

    override fun waitForToken(timeout: Int, timeoutUnit: TimeUnit): UnifiedPinToken? {
        // A missing entry skips all the work below, returns null and leaves the in-memory token as
        // it was.
        val encryptedRs1 = preferences.getString(ENCRYPTED_RS1_KEY, null)
        // An empty stored string only logs a warning; it still goes on to decode and decrypt.
        if (StringUtils.isEmpty(encryptedRs1)) {
            LanriLorLog.warn("HWBackedTokenStorage", "encryptedRs1 is empty")
        }
        var token: UnifiedPinToken? = null
        if (encryptedRs1 != null) {
            // Builds the rest of the token from key-manager storage; only rs1 comes from the
            // encrypted preference.
            token = getLatestToken()
            val key = try {
                keystoreManager.getKey(HW_KEY_ALIAS)
            } catch (e: SDKAndroidKeystoreException) {
                ReportAdapterUtil.reportPreferenceError(
                    appContext,
                    PreferenceErrorListener.PreferenceErrorCode.HW_KEYSTORE_KEY_UNAVAILABLE,
                    "Unable to retrieve key from keystore to retrieve token"
                )
                // The error is reported first and then rethrown, so callers still see the keystore
                // failure.
                throw e
            }
            val decoded = Base64.decode(encryptedRs1, Base64.DEFAULT)
            val decrypted = AesGcmCipher.decrypt(decoded, key)
            if (decrypted != null) {
                token.setRs1(decrypted)
                SecureBuffers.registerBytes(decrypted, 100)
            } else {
                // If decryption fails the result is null, and the in-memory token is not
                // overwritten.
                token = null
            }
        }
        // Only a decrypted token replaces the field, so a failed read never clears a token already
        // in memory.
        if (token != null) {
            this.token = token
        }
        return token
    }

    override fun addListener(listener: TokenManager.Listener) {
        listenerManager.addListener(listener)
    }

    override fun removeListener(listener: TokenManager.Listener) {
        listenerManager.removeListener(listener)
    }

    override fun setToken(token: UnifiedPinToken) {
        this.token = token
    }

    /**
     * Stores the token: when rs1 is non-empty, the token is kept in
     * memory, rs1 is encrypted and persisted, and listeners are notified. If encryption returns
     * null, the stored value is removed, but the method still returns true.
     */
    override fun storeToken(token: UnifiedPinToken?): Boolean {
        LanriLorLog.debug(
            "PBEStorage", "Store token in hw token storage: $token"
        )
        if (!ArrayUtils.isEmptyBytes(token?.rs1)) {
            // The field is set before the key lookup, so if getKey throws, memory holds the new
            // token but nothing is saved.
            this.token = token
            val key = try {
                keystoreManager.getKey(HW_KEY_ALIAS)
            } catch (e: SDKAndroidKeystoreException) {
                ReportAdapterUtil.reportPreferenceError(
                    appContext,
                    PreferenceErrorListener.PreferenceErrorCode.HW_KEYSTORE_KEY_UNAVAILABLE,
                    "Unable to retrieve key from keystore to retrieve token"
                )
                throw e
            }
            val encryptedRs1 = AesGcmCipher.encrypt(token!!.rs1, key)
            val editor = if (encryptedRs1 != null) {
                preferences.edit().putString(
                    ENCRYPTED_RS1_KEY, Base64.encodeToString(encryptedRs1, Base64.DEFAULT)
                )
            } else {
                preferences.edit().remove(
                    ENCRYPTED_RS1_KEY
                )
            }
            editor.apply()
            // Listeners are told after the write is queued with apply, which may not yet be on
            // disk.
            listenerManager.notifyListeners(token)
            return true
        }
        return false
    }

    override fun hasToken(): Boolean {
        // Counts a saved entry even when it has not been decrypted, so this can return true while
        // waitForToken still returns null.
        return token != null || preferences.contains(ENCRYPTED_RS1_KEY)
    }

    override fun getLatestToken(): UnifiedPinToken {
        // Needs the application context to implement UnifiedPinComponent; otherwise the cast
        // throws. A null userId also throws, through the !! below.
        val component = appContext as UnifiedPinComponent
        val tokenKeyManager = component.keyManager
        val deviceKey = tokenKeyManager.deviceKey
        val userId = tokenKeyManager.storage.userId!!
        // Slots 1 and 2 of wrapped MK and EP salt are both read from storage into one token.
        return WrappedKeyMaterial(
            deviceKey,
            userId,
            tokenKeyManager.storage.getWrappedMk(1),
            tokenKeyManager.storage.getEpSalt(1),
            tokenKeyManager.storage.rs1Key,
            tokenKeyManager.storage.rs1Bytes,
            tokenKeyManager.storage.authMetaData,
            tokenKeyManager.storage.getWrappedMk(2),
            tokenKeyManager.storage.getEpSalt(2),
            tokenKeyManager.storage.tokenVersion
        )
    }

    override fun stop() {
        // Refreshes the other token fields from storage but keeps the in-memory rs1; with no rs1,
        // the token stays as it is.
        val rs1 = token?.rs1
        if (!ArrayUtils.isEmptyBytes(rs1)) {
            val latestToken = getLatestToken()
            latestToken.setRs1(rs1)
            token = latestToken
        }
    }

    @Throws(SDKAndroidKeystoreException::class)
    fun hasHardwareKey(): Boolean {
        return keystoreManager.isHardwareBacked(HW_KEY_ALIAS)
    }

    private fun getBootTimeMillis(): Long {
        // Wall-clock time minus time since boot gives the boot moment, which stays roughly
        // constant until a reboot or a clock change.
        return (System.currentTimeMillis()
                - SystemClock.elapsedRealtime())
    }

    @VisibleForTesting
    @Throws(SDKAndroidKeystoreException::class)
    fun invalidateIfRebooted() {
        // For example, a saved boot time of 1,000,000 and a current one of 1,002,000 differ by
        // 2000, within 5000, so nothing changes. After a reboot, or on first run where the default
        // is 0, the gap is large and invalidation runs.
        if (abs(getBootTimeMillis() - preferences.getLong(
                BOOT_TIME_KEY, 0
            )) > bootTimeToleranceMs) {
            // Saves the new boot time and drops the encrypted rs1 in one edit, then deletes the
            // key, so old ciphertext cannot be read again.
            preferences.edit().putLong(BOOT_TIME_KEY, getBootTimeMillis()).remove(
                ENCRYPTED_RS1_KEY
            ).apply()
            keystoreManager.deleteKey(HW_KEY_ALIAS)
            LanriLorLog.debug(
                HwStorageTags.TAG, "Invalidating HW keystore key"
            )
        }
    }

    companion object {
        @JvmStatic
        @Throws(SDKAndroidKeystoreException::class)
        fun obtain(context: Context, looper: Looper): HwBackedTokenStorage {
            // Only the first call builds the instance; later calls ignore their context and looper
            // arguments.
            if (instance == null) {
                synchronized(HwBackedTokenStorage::class) {
                    if (instance == null) {
                        // The application context is kept so the static instance does not hold on
                        // to an activity.
                        instance = HwBackedTokenStorage(context.applicationContext, looper)
                    }
                }
            }
            return instance!!
        }

        const val ENCRYPTED_RS1_KEY = "EncryptedRS1"
        const val BOOT_TIME_KEY = "BootTime"

        const val HW_KEY_ALIAS = "pbe_hw_key"
        @SuppressLint("StaticFieldLeak")
        private var instance: HwBackedTokenStorage? = null

        @VisibleForTesting
        fun replaceInstanceForTesting(newInstance: HwBackedTokenStorage?) {
            instance = newInstance
        }
    }
}
