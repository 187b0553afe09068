package com.vmware.xsw.settings.providers

import android.os.Build
import android.util.Base64
import android.content.SharedPreferences

import androidx.annotation.VisibleForTesting

import com.vmware.xsw.settings.Value
import com.vmware.xsw.settings.ValueType
import com.vmware.xsw.settings.isChildrenSpecifier
import com.vmware.xsw.settings.providers.encrypted.EncryptedPreferences

import java.io.File

/// Provider implementation which internally wraps up the [EncryptedPreferences] API to support the
/// settings-provider functionality.
internal class EncryptedPreferencesProvider(
    private val androidContext: android.content.Context
): BaseProvider() {

    companion object {
        /**
         * Each value key K has a companion key K plus this suffix that holds the name of its
         * ValueType.
         */
        private const val TYPE_SUFFIX = "__epp_internal_type"
        private const val ERROR_DOMAIN = "com.vmware.xsw.settings.encryptedpreferences"
        private const val ERROR_TYPE_MISMATCH = 900603
        private const val ERROR_READ_ONLY = 900604

        // Command to clear all the key/values from settings.
        const val CLEAR_COMMAND = "clear"

        // Deletes the preferences file and resets the prefs i.e. re-initializes prefs.
        const val FULL_RESET_COMMAND = "full_reset"
    }

    // Cached instance to persisted encrypted preferences.
    private var cachedPrefs: SharedPreferences? = null

    // List of keys in the provider (used for children metadata queries).
    private var keyCache: MutableList<String>? = null

    // Used to synchronize access to the key cache.
    private val lock = Any()

    /// If running on Android API ≥ 23, populates [keyCache] with list of all settings keys.
    private fun cacheKeys() {
        // Key listing is done only on API 23 and later; below that keyCache stays null and
        // listings are empty.
        if (Build.VERSION.SDK_INT >= 23) {
            synchronized(lock) {
                // Built once; later changes are kept in step by set, remove and custom rather than
                // by rereading.
                if (keyCache != null) {
                    return@cacheKeys
                }
                // Drops the type-tag companion keys so only real value keys are listed.
                keyCache = prefs.all.keys
                    .filter { !it.contains(TYPE_SUFFIX) }
                    .toMutableList()
            }
        }
    }

    /// Gets value using appropriate APIs according to [ValueType].
    private fun readValue(key: String, type: ValueType): Value {
        return when (type) {
            // The defaults apply only when the key vanished after the contains check.
            ValueType.INT -> Value.createWithInt(prefs.getInt(key, -1))
            ValueType.FLOAT -> Value.createWithFloat(prefs.getFloat(key, 0.0F))
            ValueType.DOUBLE -> Value.createWithDouble(prefs.getDouble(key, 0.0))
            ValueType.BOOLEAN -> Value.createWithBool(prefs.getBoolean(key, false))
            ValueType.STRING -> Value.createWithString(prefs.getString(key, ""))
            ValueType.BLOB -> Value.createWithBlob(getBlob(key))
            else -> getValue(key)
        }
    }

    /// Deletes all preferences.
    private fun resetPreferences() {
        // Before API 24 deleteSharedPreferences is not available, so the backing XML file is
        // deleted by hand.
        if (Build.VERSION.SDK_INT < 24) {
            val prefsFileName = "shared_prefs"
            val directory = androidContext.filesDir.parentFile?.resolve(prefsFileName)
            val file = File(directory, "com.vmware.xsw.settings.providers.EncryptedPreferencesProvider.xml")
            file.delete()
            // Reload the cached preferences after their file was deleted.
            cachedPrefs?.reloadPreferences()
        } else {
            androidContext.deleteSharedPreferences("com.vmware.xsw.settings.providers.EncryptedPreferencesProvider")
        }
    }

    /// Uses reflection to call the private `startReloadIfChangedUnexpectedly` method of the
    /// preferences wrapped in the `mSharedPreferences` field.
    @Suppress("BlockingMethodInNonBlockingContext")
    private fun SharedPreferences.reloadPreferences() {
        // Throws if the wrapped class lacks this field or method, so it depends on the
        // SharedPreferences implementation.
        val prefClass = this.javaClass
        val prefsField = prefClass.getDeclaredField("mSharedPreferences")
        prefsField.isAccessible = true
        val prefs = prefsField.get(this)
        val prefsClass = prefs.javaClass
        val reloadMethod = prefsClass.getDeclaredMethod("startReloadIfChangedUnexpectedly")
        reloadMethod.isAccessible = true
        reloadMethod.invoke(prefs)
    }

    /// Retrieves all the settings keys under the principal and updates context with results. If on
    /// Android API < 23, the result is set to null.
    private fun listPrincipalKeys(context: Context) {
        val keys = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= 23) {
            synchronized(lock) {
                cacheKeys()
                for (k in keyCache!!) {
                    // The strict length check excludes the principal itself; only keys that extend
                    // it are listed.
                    if ((k.length > context.principal.length) && k.startsWith(context.principal)) {
                        keys += k
                    }
                }
            }
        }
        val index = context.arrayIndex.toInt()
        // An index outside the list yields null, which marks the end of the children.
        if (index < 0 || index >= keys.size) {
            context.setResult(Value.createWithNull())
        } else {
            context.setResult(Value.createWithString(keys[index]))
        }
    }

    /// Decodes previously stored base-64 form into byte-array for saved blob value.
    private fun getBlob(key: String): ByteArray {
        val encoded = prefs.getString(key, "")
        // Flag 0 is Base64.DEFAULT, matching putBlob; an empty string decodes to an empty array.
        return Base64.decode(encoded, 0)
    }

    /// Retrieves `Double` value from preferences, stored as raw long bits.
    private fun SharedPreferences.getDouble(key: String, defValue: Double): Double {
        // Raw bits keep the exact double, since SharedPreferences has no double type.
        return java.lang.Double.longBitsToDouble(
            getLong(key, java.lang.Double.doubleToRawLongBits(defValue)))
    }

    /// Lazy initialized access to persisted preferences.
    private val prefs: SharedPreferences
        get() {
            // The check, creation and return all run under the lock, so only one instance is
            // created.
            synchronized(this) {
                if (cachedPrefs == null) {
                    cachedPrefs = EncryptedPreferences.create(androidContext)
                }
                return cachedPrefs!!
            }
        }

    /// Stores `Double` value as raw long bits.
    private fun SharedPreferences.Editor.putDoubleRaw(
        key: String,
        value: Double
    ): SharedPreferences.Editor {
        return putLong(key, java.lang.Double.doubleToRawLongBits(value))
    }

    private fun putBoolean(key: String, value: Boolean) {
        prefs.edit()
            .putBoolean(key, value)
            .tagType(key, ValueType.BOOLEAN)
            .apply()
    }

    private fun putBlob(key: String, value: ByteArray) {
        prefs.edit()
            .putString(key, Base64.encodeToString(value, 0))
            .tagType(key, ValueType.BLOB)
            .apply()
    }

    private fun putDouble(key: String, value: Double) {
        prefs.edit()
            .putDoubleRaw(key, value)
            .tagType(key, ValueType.DOUBLE)
            .apply()
    }

    private fun putFloat(key: String, value: Float) {
        prefs.edit()
            .putFloat(key, value)
            .tagType(key, ValueType.FLOAT)
            .apply()
    }

    private fun putInt(key: String, value: Int) {
        prefs.edit()
            .putInt(key, value)
            .tagType(key, ValueType.INT)
            .apply()
    }

    private fun putString(key: String, value: String) {
        prefs.edit()
            .putString(key, value)
            .tagType(key, ValueType.STRING)
            .apply()
    }

    /**
     * Written in the same editor as the value, so both land in one apply.
     */
    private fun SharedPreferences.Editor.tagType(
        key: String,
        type: ValueType
    ): SharedPreferences.Editor = putString(key + TYPE_SUFFIX, type.name)

    /// Check if the requested type is there and match with the stored type
    /// Return false with error during mismatch or return true
    private fun checkStoredType(context: Context): Boolean {
        val storedTypeString: String = prefs.getString(context.keypath + TYPE_SUFFIX, "")!!
        // valueOf throws on an empty or unknown tag, e.g. a value written without a tag.
        val storedType = ValueType.valueOf(storedTypeString)
        val requestedType = context.expectedType

        // No conversion between types; reading an INT as a FLOAT is an error 900603.
        if (requestedType == storedType) {
            return true
        } else {
            val error_msg = "Stored type for key '" + context.keypath + "'" +
                        " was " + storedType + ", but requested type was " + requestedType
            context.setError(ERROR_TYPE_MISMATCH, ERROR_DOMAIN, error_msg)

            return false
        }
    }

    // Reads the value stored for the key using its stored type tag.
    @VisibleForTesting
    fun getValue(key: String): Value {
        val tag: String = prefs.getString(key + TYPE_SUFFIX, "")!!

        // Throws if the tag is missing, since valueOf rejects an empty name.
        val type = ValueType.valueOf(tag)
        if (type == ValueType.NIL) {
            throw IllegalStateException("got NIL type for $key")
        }

        return readValue(key, type)
    }

    override fun count(context: Context?) {
        context?.run {
            setResult(Value.createWithInt(if (prefs.contains(keypath)) 1 else 0))
        }
    }

    override fun custom(context: Context?) {
        context?.run {
            if (command == CLEAR_COMMAND) {
                synchronized(lock) {
                    // Cleared rather than nulled, so the cache stays valid and empty after
                    // clearing all values.
                    keyCache?.clear()
                }
                prefs.edit().clear().apply()
            } else if (command == FULL_RESET_COMMAND) {
                synchronized(lock) {
                    // Nulling forces cacheKeys to rebuild from the new file on the next listing.
                    keyCache = null
                }
                // Locks the same monitor as prefs creation so no new instance is built mid-reset.
                synchronized(this@EncryptedPreferencesProvider) {
                    resetPreferences()
                    // The next access to prefs creates a fresh instance.
                    cachedPrefs = null
                }
            }
            // Unknown commands are silently ignored.
            setUnmodifiedResult()
        }
    }

    override fun exists(context: Context?) {
        context?.run {
            setResult(Value.createWithBool(prefs.contains(keypath)))
        }
    }

    override fun get(context: Context?) {
        context?.run {
            // If it has metadata indicator, handle it
            if (hasMetadataIndicator()) {
                if (isChildrenSpecifier(specifier)) {
                    listPrincipalKeys(context)
                } else {
                    // Do nothing. No other metadata indicator supported.
                    setUnmodifiedResult()
                }
            // If it doesn't have metadata indicator
            } else {
                // Missing keys leave the result untouched so other providers or defaults can
                // answer.
                if (!prefs.contains(keypath)) {
                    // Key is not stored.
                    setUnmodifiedResult()
                } else {
                    // Sets an error if the requested and stored type is different
                    if (checkStoredType(context)) {
                        setResult(readValue(keypath, expectedType))
                    }
                }
            }
        }
    }

    override fun remove(context: Context?) {
        context?.run {
            synchronized(lock) {
                // Only the value key is removed; its type tag stays behind.
                keyCache?.remove(keypath)
            }
            prefs.edit().remove(keypath).apply()
            // Reports true even when the key did not exist.
            setResult(Value.createWithBool(true))
        }
    }

    override fun set(context: Context?) {
        context?.run {
            if (hasMetadataIndicator()) {
                setError(ERROR_READ_ONLY, ERROR_DOMAIN, "metadata keypaths are read only")
            } else {
                // Adds to the cache only for new keys so it holds no duplicates.
                if (!prefs.contains(keypath)) {
                    synchronized(lock) {
                        if (keyCache?.contains(keypath) == false) keyCache?.add(keypath)
                    }
                }
                when (result.type) {
                    ValueType.INT -> putInt(keypath, result.int)
                    ValueType.FLOAT -> putFloat(keypath, result.float)
                    ValueType.DOUBLE -> putDouble(keypath, result.double)
                    ValueType.BOOLEAN -> putBoolean(keypath, result.boolean)
                    ValueType.STRING -> putString(keypath, result.string)
                    ValueType.BLOB -> putBlob(keypath, result.blob)
                    // Setting NIL removes the key, which also sets a true result that the next
                    // line replaces.
                    ValueType.NIL, null -> remove(context)
                }
                setUnmodifiedResult()
            }
        }
    }
}
