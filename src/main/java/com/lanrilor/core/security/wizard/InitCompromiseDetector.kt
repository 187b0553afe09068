/*
 * Watches for system property changes across reboots and stores the verdict in console
 * preferences. checkCompromise skips excluded devices and an idle SDK. It then compares the stored
 * build fingerprint, boot identifier and property hash with the current values. A changed
 * fingerprint or a missing stored value resets the baseline and gives unknown. On a new boot, a
 * different property hash is reported and stored as compromised, while the same hash is stored as
 * OK. Within one boot the stored verdict is returned without recomputing the hash.
 */
package com.lanrilor.core.security.wizard

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import com.lanrilor.core.LanriLorDevice
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.storage.PreferenceErrorListener
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.ReportAdapterUtil
import org.koin.java.KoinJavaComponent.get
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

object InitCompromiseDetector {

    private const val TAG = "SystemInitCompromiseDetector"
    private const val KEY_FINGERPRINT = "fingerprint"
    private const val KEY_BOOT_ID = "boot_id"
    private const val KEY_PROPS_HASH = "props_hash"
    private const val KEY_INIT_RESULT = "init_result"

    /**
     * These are the return values of checkCompromise. STATUS_UNKNOWN is also the default when no
     * verdict has been stored.
     */
    private const val STATUS_OK = 0
    private const val STATUS_COMPROMISED = 1
    private const val STATUS_UNKNOWN = 2
    private const val STATUS_SKIPPED = 3

    /**
     * The manufacturer match ignores case. The package check uses the Context obtained from Koin,
     * not the caller's context.
     */
    private fun isExcludedDevice(): Boolean {
        val isSamsungDevice = Build.MANUFACTURER.equals("SAMSUNG", ignoreCase = true)
        return isSamsungDevice || get<Context>(Context::class.java).packageName.equals("com.lanrilor.androidagent", ignoreCase = true)
    }

    /**
     * Returns an identifier that stays the same for the whole of one boot, so repeated calls
     * within a boot compare equal.
     */
    private fun readBootId(): String {
        var bootId = ""

        val bootIdFile = "/proc/sys/kernel/random/boot_id"
        try {
            FileInputStream(bootIdFile).use { fis ->
                bootId = BufferedReader(InputStreamReader(fis, StandardCharsets.UTF_8)).readLine().trim { it <= ' ' }
            }
        } catch (e: IOException) {
            LanriLorLog.warn(TAG, "Can't read boot_id.", e)
        }

        // Fall back to the boot time (current time minus time since boot) if
        // /proc/sys/kernel/random/boot_id can't be read. Granularity is 10ms.
        if (bootId.isEmpty()) {
            val uptime = System.currentTimeMillis() - SystemClock.elapsedRealtime()
            // For example, if the wall clock minus uptime is 1234567 ms, the value becomes the
            // string "123456". Small differences between the two clock reads then usually fall
            // into the same bucket.
            bootId = (uptime / 10).toString()
        }

        return bootId
    }

    fun checkCompromise(context: Context): Int {
        if (isExcludedDevice()) {
            return STATUS_SKIPPED
        }
        val sdkContext = get<SDKContext>(SDKContext::class.java)
        // While the SDK is idle, no baseline is read or written.
        if (sdkContext.state == SDKContext.State.IDLE) {
            return STATUS_SKIPPED
        }
        val sharedPrefs: SharedPreferences = sdkContext.consolePreferences
        val spFingerprint = sharedPrefs.getString(KEY_FINGERPRINT, "")
        val fingerprint = Build.FINGERPRINT
        LanriLorLog.debug(TAG, "spFingerprint=$spFingerprint \n  fingerprint=$fingerprint")

        val spBootId = sharedPrefs.getString(KEY_BOOT_ID, "")
        val bootId = readBootId()
        LanriLorLog.debug(TAG, "spBootId=$spBootId" + bootId)

        val spPropsHash = sharedPrefs.getString(KEY_PROPS_HASH, "")
        val prefsEdit: SharedPreferences.Editor = sharedPrefs.edit()
        // A changed fingerprint, or a missing stored boot id or hash, re-baselines all three
        // values together.
        if (spFingerprint != fingerprint || spBootId!!.isEmpty() || spPropsHash!!.isEmpty()) {
            prefsEdit.putString(KEY_FINGERPRINT, fingerprint)
            prefsEdit.putString(KEY_BOOT_ID, bootId)
            prefsEdit.putString(KEY_PROPS_HASH, LanriLorDevice.getSystemPropertyHash())
            prefsEdit.putInt(KEY_INIT_RESULT, STATUS_UNKNOWN)
            // apply() writes asynchronously, so the returned status does not wait for the disk
            // write.
            prefsEdit.apply()
            return STATUS_UNKNOWN
        }
        // The property hash is compared only when the boot id changes. A property change within
        // the current boot is therefore first seen after the next reboot.
        if (spBootId != bootId) {
            val newHash = LanriLorDevice.getSystemPropertyHash()
            LanriLorLog.debug(TAG, "spPropsHash=$spPropsHash \n  newHash=$newHash")
            if (spPropsHash != newHash) {
                ReportAdapterUtil.reportPreferenceEvent(context, PreferenceErrorListener.PreferenceErrorCode.SYSTEM_SERVICE_INIT_COMPROMISE, "Init Service is compromised")
                prefsEdit.putInt(KEY_INIT_RESULT, STATUS_COMPROMISED)
                // Storing the new boot id means later calls in this boot return the stored
                // compromised verdict without reporting again.
                prefsEdit.putString(KEY_BOOT_ID, bootId)
                prefsEdit.apply()
                return STATUS_COMPROMISED
            }
            prefsEdit.putString(KEY_BOOT_ID, bootId)
            prefsEdit.putInt(KEY_INIT_RESULT, STATUS_OK)
            prefsEdit.apply()
            return STATUS_OK
        }
        // This is the same boot, so the verdict computed earlier in this boot is reused.
        return sharedPrefs.getInt(KEY_INIT_RESULT, STATUS_UNKNOWN)
    }

}
