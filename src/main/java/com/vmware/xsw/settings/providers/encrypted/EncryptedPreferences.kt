package com.vmware.xsw.settings.providers.encrypted

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.IOException
import java.security.GeneralSecurityException

/**
 * Creates an encrypted shared preferences under this provider's preferences name.
 */
object EncryptedPreferences {

    /**
     * Default name for this provider's shared preferences.
     */
    const val PREFS_NAME = "com.vmware.xsw.settings.providers.EncryptedPreferencesProvider"

    /**
     * Reserved preference key under which the legacy store keeps its wrapped AES key.
     */
    internal const val KEY_ALIAS = "$PREFS_NAME.key"


    /**
     * Creates an encrypted {@link SharedPreferences} instance.
     * Uses AndroidX Security package on Android M and above.
     *
     * @param appContext the context to be used to access shared preferences
     *
     */
    @JvmStatic
    @Throws(IOException::class, GeneralSecurityException::class)
    fun create(appContext: Context): SharedPreferences {

        // From Android M the AndroidX encrypted preferences are used; older devices fall back to
        // the legacy store, which keeps data in a separate scheme.
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Keys are encrypted deterministically with AES256-SIV so lookups by key still work;
            // values use AES256-GCM.
            EncryptedSharedPreferences.create(
                appContext,
                PREFS_NAME,
                MasterKey
                    .Builder(appContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } else {
            // Creation is lazy here: the legacy key is only loaded or generated on the first
            // encrypt or decrypt.
            LegacyEncryptedPreferences(appContext)
        }

    }

}
