/*
 * Backs a SharedPreferences with the app's ordinary preferences file named PREFS_NAME. Each entry
 * is stored under the hashed form of its key, and its value is kept as a Base64 string holding an
 * IV followed by AES/GCM ciphertext. Typed puts become strings that the editor encrypts, and typed
 * gets decrypt and parse them through readValue. The AES key is created or loaded lazily on first
 * use and kept through KeyWrapper in the same file under the hashed KEY_ALIAS, so that alias is
 * refused as a caller key.
 */
package com.vmware.xsw.settings.providers.encrypted

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.Editor
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Build
import android.util.Base64
import com.vmware.xsw.settings.providers.encrypted.EncryptedPreferences.KEY_ALIAS
import com.vmware.xsw.settings.providers.encrypted.EncryptedPreferences.PREFS_NAME
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec

/**
 * Implements {@link SharedPreferences} over application {@link SharedPreferences}
 * with the aim of emulating encryption behaviour on devices before Android M.
 *
 */

internal class LegacyEncryptedPreferences(private val appContext: Context) : SharedPreferences {

    private val secureRandom by lazy { SecureRandom() }

    /**
     * Deferred so no key is read or generated until the first encrypt or decrypt, after the
     * delegate field below is set.
     */
    private val secretKeyLazy = lazy {
        getOrCreateSecretKey(appContext)
    }

    private val secretKey: SecretKey
        get() = secretKeyLazy.value

    private fun createParameterSpec(iv: ByteArray): AlgorithmParameterSpec {
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            GCMParameterSpec(TAG_LENGTH, iv)
        } else {
            IvParameterSpec(iv)
        }
    }

    /**
     * Reverses encryptValue: the first IV_LENGTH bytes are the IV and the rest is ciphertext plus
     * tag; a wrong key or altered data makes doFinal throw.
     */
    private fun decryptValue(value: String): String {
        val packedMessage = ByteBuffer.wrap(Base64.decode(value, 0))
        val iv = ByteArray(IV_LENGTH)
        packedMessage.get(iv)
        val encryptedMessage = ByteArray(packedMessage.remaining())
        packedMessage.get(encryptedMessage)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, createParameterSpec(iv))
        val plaintext = cipher.doFinal(encryptedMessage)
        return String(plaintext, Charsets.UTF_8)
    }

    /**
     * A fresh random IV is made for every value. Example: "hello" is 5 UTF-8 bytes, and with the
     * 128-bit tag the ciphertext is 21 bytes, so 33 packed bytes are Base64-encoded with default
     * flags.
     */
    private fun encryptValue(value: String): String {
        val iv = ByteArray(IV_LENGTH)
        secureRandom.nextBytes(iv)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, createParameterSpec(iv))
        val encryptedMessage = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        val packedMessage = ByteBuffer.allocate(IV_LENGTH + encryptedMessage.size)
        packedMessage.put(iv)
        packedMessage.put(encryptedMessage)
        return Base64.encodeToString(packedMessage.array(), 0)
    }

    inner class EncryptedEditor() : Editor {

        /**
         * Qualified because this class's own field is also named delegate; each editor gets its
         * own edit session on the backing file.
         */
        private val delegate = this@LegacyEncryptedPreferences.delegate.edit()

        override fun apply() {
            delegate.apply()
        }

        override fun clear(): Editor {
            delegate.clear()
            // clear wipes the stored wrapped key too, so it is written back into the same edit;
            // without this, later reads would create a new key and could not decrypt older values.
            putKeyIntoEditor(delegate)
            return this
        }

        override fun commit(): Boolean {
            return delegate.commit()
        }

        /**
         * Numbers and booleans are stored as their toString text and parsed back by the matching
         * getter.
         */
        override fun putBoolean(key: String, value: Boolean): Editor {
            return putString(key, value.toString())
        }

        override fun putFloat(key: String, value: Float): Editor {
            return putString(key, value.toString())
        }

        override fun putInt(key: String, value: Int): Editor {
            return putString(key, value.toString())
        }

        override fun putLong(key: String, value: Long): Editor {
            return putString(key, value.toString())
        }

        override fun putString(key: String, value: String?): Editor {
            // The key slot is reserved, because writing over it would replace the stored key.
            if (key == KEY_ALIAS) throw IllegalArgumentException("$key is a reserved key")
            putEncryptedValue(key, value)
            return this
        }

        /**
         * String sets have no encrypted form here, so this always throws.
         */
        override fun putStringSet(key: String, values: Set<String>?): Editor {
            throw UnsupportedOperationException()
        }

        override fun remove(key: String): Editor {
            if (key == KEY_ALIAS) throw IllegalArgumentException("$key is a reserved key")
            delegate.remove(hashKey(key))
            return this
        }

        /**
         * A null value removes the entry instead of storing it.
         */
        private fun putEncryptedValue(key: String, value: String?) {
            if (value != null) {
                delegate.putString(hashKey(key), encryptValue(value))
            } else {
                remove(key)
            }
        }

    }

    /**
     * The file holds the hashed keys, the encrypted values and the wrapped AES key.
     */
    private val delegate = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Callers pass plain keys; only their hashes exist in the file.
     */
    override fun contains(key: String): Boolean {
        return delegate.contains(hashKey(key))
    }

    override fun edit(): Editor = EncryptedEditor()

    override fun getAll(): MutableMap<String, *> {
        throw UnsupportedOperationException()
    }

    /**
     * toBoolean yields false for any text other than "true" in any case; toInt and toLong throw
     * NumberFormatException on text such as "1.5" written by putFloat.
     */
    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        return readValue(key, defValue, String::toBoolean)
    }

    override fun getFloat(key: String, defValue: Float): Float {
        return readValue(key, defValue, String::toFloat)
    }

    override fun getInt(key: String, defValue: Int): Int {
        return readValue(key, defValue, String::toInt)
    }

    override fun getLong(key: String, defValue: Long): Long {
        return readValue(key, defValue, String::toLong)
    }

    override fun getString(key: String, defValue: String?): String? {
        return readValue(key, defValue, String::toString)
    }

    override fun getStringSet(key: String, defValues: Set<String?>?): MutableSet<String> {
        throw UnsupportedOperationException()
    }

    override fun registerOnSharedPreferenceChangeListener(listener: OnSharedPreferenceChangeListener?) {
        throw UnsupportedOperationException()
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: OnSharedPreferenceChangeListener?) {
        throw UnsupportedOperationException()
    }

    /**
     * A missing hashed key returns defValue without decrypting anything; a present one is
     * decrypted and then transformed.
     */
    private fun <T> readValue(key: String, defValue: T, transform: (String) -> T): T {
        if (key == KEY_ALIAS) throw IllegalArgumentException("$key is a reserved key")
        return delegate.getString(hashKey(key), null)?.let { transform(decryptValue(it)) }
            ?: defValue
        }

    /**
     * SHA-256 gives 32 bytes, which encode with NO_WRAP to a 44-character key.
     */
    private fun hashKey(key: String): String {
        val keyDigest = MessageDigest.getInstance("SHA-256")
        return Base64.encodeToString(keyDigest.digest(key.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    @SuppressLint("ApplySharedPref")
    private fun getOrCreateSecretKey(appContext: Context): SecretKey {
        // The alias is hashed like any other key, so it sits in the file as one more hashed entry.
        val keyAlias = hashKey(KEY_ALIAS)
        if (delegate.contains(keyAlias)) {
            // The wrapped key is already stored
            val keyBytes = Base64.decode(delegate.getString(keyAlias, ""), Base64.DEFAULT)
            return KeyWrapper.decryptAesKey(appContext, keyBytes)
        } else {
            // No key stored yet, create and store one
            val secretKey = KeyWrapper.generateAesKey()
            val encryptedKey = KeyWrapper.encryptAesKey(appContext, secretKey)
            // commit makes the write synchronous, so the wrapped key is stored before any value
            // encrypted with it.
            delegate.edit().putString(keyAlias, Base64.encodeToString(encryptedKey, Base64.DEFAULT)).commit()
            return secretKey
        }
    }

    /**
     * Wraps the current key again and stages it in the given editor, so it lands in the same apply
     * or commit as the caller's other changes.
     */
    private fun putKeyIntoEditor(editor: Editor) {
        val encryptedKey = KeyWrapper.encryptAesKey(appContext, secretKey)
        editor.putString(hashKey(KEY_ALIAS), Base64.encodeToString(encryptedKey, Base64.DEFAULT))
    }


    private companion object {

        /**
         * 12-byte IV that encryptValue prepends and decryptValue reads back.
         */
        private const val IV_LENGTH = 12

        /**
         * Tag length in bits, 16 bytes added to each ciphertext.
         */
        private const val TAG_LENGTH = 128

        private const val TRANSFORMATION = "AES/GCM/NoPadding"

    }

}
