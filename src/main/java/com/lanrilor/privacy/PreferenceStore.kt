/*
 * Abstracts string and boolean key-value storage, where each getter takes a default from the
 * caller.
 */
package com.lanrilor.privacy

interface PreferenceStore {

    fun putString(prefKey: String, value: String?)

    fun getBoolean(prefKey: String, defvalue: Boolean): Boolean

    fun getString(prefKey: String, defValue: String?): String?

    fun putBoolean(prefKey: String, value: Boolean)
}
