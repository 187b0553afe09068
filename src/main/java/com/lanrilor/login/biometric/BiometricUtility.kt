/*
 * Wraps the AndroidX biometric prompt and the checks around it: whether the device can use
 * biometrics, whether a time window since the last credential entry has run out, and whether the
 * user-authentication keystore key still works. authenticate stores each new prompt in the one
 * instance field that cancelPrompt acts on. The other checks look up console preferences, the
 * keystore and BiometricManager through Koin on every call. resetBiometricKey recreates the key
 * under BIOMETRIC_KEY_ALIAS and records success or failure in a preference flag, which
 * hasKeyCreationFailed reads back.
 */
package com.lanrilor.login.biometric

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.security.keystore.KeyPermanentlyInvalidatedException
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.Fragment
import com.lanrilor.core.R
import com.lanrilor.crypto.SDKAndroidKeystore
import com.lanrilor.sdk.LanriLorSDKException
import com.lanrilor.sdk.AnchorAppEnrollmentState
import com.lanrilor.sdk.SDKManager
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.storage.PreferenceErrorListener
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.ReportAdapterUtil
import java.util.concurrent.Executors
import javax.crypto.Cipher
import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.parameter.parametersOf

class BiometricUtility:KoinComponent {
    /**
     * Holds only the prompt from the latest authenticate call; while it is null, cancelPrompt does
     * nothing.
     */
    private var biometricPrompt: BiometricPrompt? = null
    private val logTag = "BiometricUtility"

    /**
     * Biometric auth prompt utility function to cancel the biometric prompt
     */
    fun cancelPrompt() {
        biometricPrompt?.cancelAuthentication()
    }

    /**
     * utility function to display the biometric prompt
     * @param [biometricAuthResultCallback] auth listener
     */
    fun authenticate(fragment:Fragment, biometricAuthResultCallback:BiometricPrompt.AuthenticationCallback) {
            // Each call makes a new prompt on a shared single-thread executor, so callbacks run off
            // the main thread; cancelPrompt affects only the latest prompt.
            biometricPrompt = BiometricPrompt(fragment,
                callbackExecutor, biometricAuthResultCallback)

            // A negative button is required here because the prompt allows no device-credential
            // fallback, and build throws without one.
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(fragment.getString(R.string.biometric_description))
                .setNegativeButtonText(fragment.getString(R.string.awsdk_cancel))
                .build()

        biometricPrompt?.authenticate(promptInfo)
    }

    /**
     * True when biometrics can be used or are only missing an enrollment
     */
    fun isBiometricAvailable(context: Context) : Boolean {
        val biometricManager = get<BiometricManager> { parametersOf(context) }
        // NONE_ENROLLED counts as available because the hardware works and enrolling a biometric
        // would make it usable; missing, unavailable or any other result gives false.
        return when (biometricManager.canAuthenticate()) {
            BiometricManager.BIOMETRIC_SUCCESS,
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> true
            else-> {
                false
            }
        }
    }

    /**
     * Stricter than isBiometricAvailable: true only when a biometric is enrolled and usable right
     * now.
     */
    fun isBiometricEnrolled(context: Context) : Boolean {
        val biometricManager = get<BiometricManager> { parametersOf(context) }
        return when(biometricManager.canAuthenticate()) {
            BiometricManager.BIOMETRIC_SUCCESS-> true
            else-> {
                false
            }
        }
    }

    /**
     * Expiry applies only when the stored window is positive. Then it expires if no credential
     * time was recorded or more than the window has passed. Example: a window of 3600000 ms with
     * the last entry 4000000 ms ago gives 4000000 > 3600000, so true. A window of 0 never expires,
     * and an elapsed time exactly equal to the window is not expired.
     */
    fun isBiometricExpired(): Boolean {
        val sdkContext = get<SDKContext>()
        val biometricExpiryTime = sdkContext.getConsolePreferences().getLong(EXPIRY_TIME_KEY,0)
        // Read as epoch milliseconds; 0 means no credential entry was recorded.
        val lastPasscodeAuthTime = sdkContext.getConsolePreferences().getLong("lastCredEntryTimeCurrentApp",0)
        LanriLorLog.debug(logTag, "Biometric expiry time is $biometricExpiryTime")
        LanriLorLog.debug(logTag, "lastPasscodeLoginTime $lastPasscodeAuthTime")
        if (biometricExpiryTime > 0) {
            if (lastPasscodeAuthTime == 0L || ((System.currentTimeMillis() - lastPasscodeAuthTime) > biometricExpiryTime)) {
                LanriLorLog.debug(logTag,"Biometric time expired or lastCred time not present")
                return true
            }
        }
        return false
    }

    /**
     * function to prompt user to enroll for biometrics
     */
    fun promptBiometricEnrollment(context: Context) {

        // If SDK init throws, the status stays null. Null matches neither profile-owner state, so
        // devices below Android 11 then open the security settings.
        var sdkManager: SDKManager?
        var enrollmentStatus: AnchorAppEnrollmentState? = null

        try {
            sdkManager = SDKManager.init(context)
            enrollmentStatus = sdkManager.anchorAppEnrollmentStatus
        } catch (ex: LanriLorSDKException) {
            //ignore the exception while fetching console enrollment status
        }

        // Posted to the main looper so the dialog is built and shown on the UI thread whichever
        // thread calls this, including the prompt's callback executor.
        Handler(Looper.getMainLooper()).post {
            AlertDialog.Builder(context, R.style.SimplifiedEnrollmentDialogTheme)
                .setTitle(R.string.biometric_enrollment_alert_title)
                .setMessage(R.string.biometric_enrollment_alert_message)
                .setPositiveButton(R.string.setup_biometrics) { _, _ ->
                    val intent = Intent()
                    // Android 11 and later open the biometric enroll screen directly. Older
                    // releases send PROFILE_OWNER and PROFILE_OWNER_COPE enrollments to the
                    // new-password screen and everything else to the general security settings.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        intent.action = Settings.ACTION_BIOMETRIC_ENROLL
                    } else if (enrollmentStatus != AnchorAppEnrollmentState.PROFILE_OWNER_COPE && enrollmentStatus != AnchorAppEnrollmentState.PROFILE_OWNER) {
                        intent.action = Settings.ACTION_SECURITY_SETTINGS
                    } else {
                        intent.action = DevicePolicyManager.ACTION_SET_NEW_PASSWORD
                    }
                    // NEW_TASK lets startActivity succeed when the context is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
                .setNegativeButton(R.string.cancel) { dialogInterface, _ -> dialogInterface?.dismiss() }
                .show()
        }
    }

    /**
     * Does nothing below API 24 or when no biometric is enrolled, and the failure flag is then
     * left as it was. Otherwise any existing key is deleted and a new one created. Success clears
     * the flag; any exception sets it and reports a preference event.
     */
    fun resetBiometricKey() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val context = get<Context>()
            if(isBiometricEnrolled(context)) {
                LanriLorLog.debug(logTag, "resetting biometric Key")
                val sdkAndroidKeystore = get<SDKAndroidKeystore>()
                try {
                    if (sdkAndroidKeystore.keyExists(BIOMETRIC_KEY_ALIAS)) {
                            sdkAndroidKeystore.deleteKey(BIOMETRIC_KEY_ALIAS)
                    }
                    sdkAndroidKeystore.createUserAuthKey(BIOMETRIC_KEY_ALIAS)
                    LanriLorLog.debug(logTag, "creating new bio Key")
                    get<SDKContext>()
                        .consolePreferences
                        .edit()
                        .putBoolean(KEY_CREATION_EXCEPTION_KEY, false)
                        .apply()

                } catch (e: Exception) {
                    LanriLorLog.error(logTag,"Error creating biometric Key ${e.message}")
                    get<SDKContext>()
                        .consolePreferences
                        .edit()
                        .putBoolean(KEY_CREATION_EXCEPTION_KEY, true)
                        .apply()

                    ReportAdapterUtil.reportPreferenceEvent(
                        get<Context>(),
                        PreferenceErrorListener.PreferenceErrorCode.BIOMETRIC_KEY_CREATION_FAILURE,
                        "Error creating key with biometrics enrolled"
                    )
                }
            }
        }
    }

    /**
     * Initialising an AES/GCM cipher in encrypt mode tests whether the key is still usable without
     * encrypting anything. The result is false only when the key is missing or init throws
     * KeyPermanentlyInvalidatedException. Below API 24 the result is always true.
     */
    fun isBiometricKeyValid(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                val sdkAndroidKeystore = get<SDKAndroidKeystore>()
                if(sdkAndroidKeystore.keyExists(BIOMETRIC_KEY_ALIAS)) {
                    val key = sdkAndroidKeystore.getKey(BIOMETRIC_KEY_ALIAS)
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    cipher.init(Cipher.ENCRYPT_MODE, key)
                } else {
                    return false
                }
            } catch (exception: Exception ) {
                // Any other exception is not treated as invalidation, so the key still counts as
                // valid.
                return exception !is KeyPermanentlyInvalidatedException
            }
        }
        return true
    }

    /**
     *  KEY_CREATION_EXCEPTION_KEY is set to true when we receive an exception while creating the biometric key.
     *  Evaluates to false by default
     */
    fun hasKeyCreationFailed(): Boolean {
        val sdkContext = get<SDKContext>()
        return sdkContext.getConsolePreferences().getBoolean(BiometricUtility.KEY_CREATION_EXCEPTION_KEY,false)
    }

    companion object {
        /**
         * Holds the expiry window in milliseconds, compared against the difference of
         * System.currentTimeMillis and the last credential entry time.
         */
        const val EXPIRY_TIME_KEY = "biometricExpiryTime"
        const val KEY_CREATION_EXCEPTION_KEY = "biometricKeyCreationException"
        const val BIOMETRIC_KEY_ALIAS = "BiometricKey"
        // One executor for all instances: Koin hands out a new BiometricUtility per injection.
        private val callbackExecutor = Executors.newSingleThreadExecutor()
    }
}
