/*
 * Implements PreferenceStore by passing each call to an Android SharedPreferences with the same
 * key and default.
 */
package com.lanrilor.privacy

import android.content.SharedPreferences

class SharedPreferencesProvider(sharedPref: SharedPreferences) : PreferenceStore {
    private val sharedPrefs: SharedPreferences = sharedPref

    override fun getBoolean(prefKey: String, defvalue: Boolean): Boolean {
        return sharedPrefs.getBoolean(prefKey, defvalue)
    }

    override fun putString(prefKey: String, value: String?) {
        // apply() updates memory at once and writes to disk asynchronously; on Android, a null
        // value removes the key.
        sharedPrefs.edit()?.putString(prefKey, value)?.apply()
    }

    override fun getString(prefKey: String, defValue: String?): String? {
        return sharedPrefs.getString(prefKey, defValue)
    }

    override fun putBoolean(prefKey: String, value: Boolean) {
        sharedPrefs.edit()?.putBoolean(prefKey, value)?.apply()
    }
}
