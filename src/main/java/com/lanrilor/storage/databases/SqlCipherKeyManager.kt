/*
 * Supplies the password that opens the SQLCipher database awsdk.db, using SQLCipher's x'HEX'
 * raw-key form whenever it can. getDatabaseKey takes one of three paths. It reuses a wrapped raw
 * key read through a content provider; or it derives a raw key from the stored SDK password and
 * the 16-byte salt at the start of the database file, keeping it only if a test open succeeds; or
 * it generates a fresh 32-byte key when no database file exists yet. Raw keys are wrapped by the
 * SDK crypto provider and Base64-encoded before being inserted, so readRawKey and saveRawKey must
 * stay symmetric.
 */
package com.lanrilor.storage.databases

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.util.Base64
import com.lanrilor.app.ComponentMarker
import com.lanrilor.crypto.keyderivation.SecureBuffers
import com.lanrilor.crypto.openssl.OpenSSLCryptUtil
import com.lanrilor.sdk.context.SDKContextHolder
import com.lanrilor.storage.PreferenceErrorListener
import com.lanrilor.storage.SqlCipherDatabaseHelper
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.ArrayUtils
import com.lanrilor.util.RandomGenerator
import com.lanrilor.util.ReportAdapterUtil
import androidx.annotation.VisibleForTesting
import core.app.database.cipher.SqlCipherDatabaseOpener
import java.io.FileInputStream
import java.io.IOException
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.Locale

/**
 * Provides the key for unlocking the SQLCipher database: derives it from the old
 * SDK database password or generates a new raw key, and stores/retrieves the raw key.
 */
@ComponentMarker
class SqlCipherKeyManager(val context: Context) {

    companion object {
        @JvmStatic
        @VisibleForTesting
        fun resetState() {
        }

        @JvmStatic
        @VisibleForTesting
        fun releaseState() {
        }
    }

    val tag = "SQLCipherKeyManager"

    private val securePreferencesAuthority = context.packageName+".securepreferences"
    /**
     * Content URI whose last path segment is SQLCipherRawKey; readRawKey and saveRawKey both go
     * through it, so they address the same stored entry.
     */
    private val rawKeyUri = Uri.parse("content://" + securePreferencesAuthority)
            .buildUpon()
            .appendPath("SQLCipherRawKey").build()

    /**
     * This is the same preferences file that getSdkDbPassword and getDbVersion open again by name;
     * getDatabaseKey reads the trimmed-passcode flag from this instance.
     */
    val preferences = context.getSharedPreferences("awsdk_preferences", Context.MODE_PRIVATE)


    @VisibleForTesting
    fun databaseExists(): Boolean {
        // Only the file's presence is checked, so a file that exists but cannot be opened still
        // sends getDatabaseKey down the migration path.
        val dbFile = context.getDatabasePath("awsdk.db")
        return dbFile.exists()
    }

    @VisibleForTesting
    fun deriveKey(key: ByteArray, salt: ByteArray, dbVersion: Int): ByteArray {

        val cryptoUtil = OpenSSLCryptUtil.getInstance()
                ?: throw RuntimeException("Failed to get an instance of OpenSSLCryptUtil")

        // Only versions 3 and 4 are handled, each with its own routine and iteration count (64000
        // or 256000). Any other value throws, which getDatabaseKey catches before keeping the old
        // password.
        val derivedKey = when (dbVersion) {
            3 -> cryptoUtil.generateDerivedKeyV3(key, salt, SQLCIPHER_ITERATION_COUNT_V3)
            4 -> cryptoUtil.generateDerivedKeyV4(key, salt, SQLCIPHER_ITERATION_COUNT_V4)
            else -> throw RuntimeException("Key derivation failed. Version number not supported")
        }
        return derivedKey

    }

    @VisibleForTesting
    fun toPassword(key: ByteArray): CharArray{
        // Wraps the key as x'HEX', the SQLCipher syntax that uses the bytes directly as the key
        // instead of deriving one. If the hex helper gives 0aff, the result is x'0AFF'. Locale.US
        // keeps the uppercasing independent of the device locale.
        return SecureBuffers.registerChars(("x'" + ArrayUtils.toHexString(key).uppercase(Locale.US) + "'").toCharArray(), 100)
    }

    @VisibleForTesting
    fun getBytes(data: CharArray): ByteArray {
        val buffer = CharBuffer.wrap(data)
        val encodedByteBuffer = Charset.forName("UTF-8").encode(buffer)
        // The encoder's buffer can have more capacity than content, so the array is sized from
        // limit(), the number of bytes actually encoded; for example, é becomes two bytes.
        val byteArray = ByteArray(encodedByteBuffer.limit())
        encodedByteBuffer.get(byteArray)
        return byteArray
    }

    @VisibleForTesting
    fun getSdkDbPassword(): CharArray {
        val preferences = context.getSharedPreferences("awsdk_preferences", Context.MODE_PRIVATE)
        val sdkDBPassword = SecurePasswordStore(context, preferences)

        return sdkDBPassword.value
    }

    @VisibleForTesting
    fun getDbVersion(): Int {
        // Falls back to 3 when the version key was never written, so a database with no recorded
        // version takes the V3 derivation.
        return context.getSharedPreferences("awsdk_preferences",Context.MODE_PRIVATE).getInt("awsdk.db_sqlcipher_version",3)
    }

    /* Get the key for database and if the derived key works then save it as the raw key
     * to avoid future derivations of password
     */
    fun getDatabaseKey(): CharArray {

        // Once an entry exists read the rawkey from the content provider, unwrap it and return it
        val rawKey = readRawKey(context)

        var dbPassCode: CharArray

        if(rawKey != null) {
            LanriLorLog.debug(tag, "rawkey exists using it to open database ")
            dbPassCode = toPassword(rawKey)
        } else {
            // If rawkey was not found and database exists then migrate to rawkey
            // or If there is an exception during migration then fall back to using existing password for opening database
            if(databaseExists()) {
                LanriLorLog.debug(tag, "Database exists migrating to rawkey")
                dbPassCode = getSdkDbPassword()

                val dbVersion = getDbVersion()

                // The flag defaults to false, so the untrimmed password is used unless the flag
                // was explicitly set.
                if(preferences.getBoolean(SecureDatabase.TRIMMED_PASSCODE_KEY, false)) {
                    LanriLorLog.debug(tag, "Using trimmed passcode for opening database")
                    dbPassCode = ArrayUtils.getTrimmedUntilNullCharArray(dbPassCode)
                }

                // Any exception here leaves dbPassCode as the old SDK password, so the database is
                // still opened the old way. This includes an unsupported version, a failure
                // reading the salt from the file, and a failed wrap in saveRawKey.
                try {
                    val utf8Byte = SecureBuffers.registerBytes(this.getBytes(dbPassCode), 100)

                    var derivedKey = this.deriveKey(utf8Byte, this.readDatabaseSalt(), dbVersion)

                    val derivedKeyPassword = this.toPassword(derivedKey)

                    // The derived key is saved only after a test open succeeds. If the open fails
                    // without throwing, nothing is saved or reported and the old password is
                    // returned, so the next call tries the migration again.
                    if (this.canOpenWithRawKey(derivedKeyPassword)) {
                        //Save the raw key
                        this.saveRawKey(derivedKey)
                        //Set the new password
                        dbPassCode = derivedKeyPassword
                    }
                } catch (e : Exception) {
                    ReportAdapterUtil.reportPreferenceError(context, PreferenceErrorListener.PreferenceErrorCode.SQLCIPHER_RAW_KEY_PASSCODE, "Failed to open database using raw key reverting back to using old SDK db password")

                    LanriLorLog.error(tag, "Database migrating to rawkey was not successful using old key")
                }

            } else {
                LanriLorLog.debug(tag, "No database found creating new raw key")
                //First run scenario, so need to create raw key and save it to ContentProvider
                //RawKey by default will be saved as password and database will use it for opening
                val newRawKey = generateRawKey()
                // On a first run the key is stored before it is returned, so the next call takes
                // the raw-key branch and gets the same key.
                saveRawKey(newRawKey)
                dbPassCode = toPassword(newRawKey)
            }
        }

        return dbPassCode
    }

    @VisibleForTesting
    @Throws(IOException::class)
    fun readDatabaseSalt(): ByteArray {
        val dbFile = context.getDatabasePath("awsdk.db")
        // SQLCipher keeps the per-database salt unencrypted in the first 16 bytes of the file, and
        // this reads those bytes.
        val salt = ByteArray(16)
        val `is` = FileInputStream(dbFile)
        `is`.use {
            `is`.read(salt)
        }
        return salt
    }

    @VisibleForTesting
     fun generateRawKey(): ByteArray {
            // 32 random bytes, the length of a 256-bit SQLCipher key.
            val key = SecureBuffers.registerBytes(RandomGenerator.generateWithInit(context, 32), 100)
            return key
    }

    @VisibleForTesting
    fun readRawKey(context: Context): ByteArray? {

        // A null cursor returns null just like an empty result, and getDatabaseKey treats both as
        // no saved key.
        context.contentResolver.query(rawKeyUri, null, null, null, null)?.use { cursor ->
            cursor.moveToFirst()

            return if(cursor.count == 0) null
            else {
                val securedcontext = SDKContextHolder.getInstance()
                // Reverses saveRawKey: the key column is Base64-decoded and then unwrapped with
                // the SDK crypto provider.
                val key = SecureBuffers.registerBytes(securedcontext.cryptoProvider.decryptBytes2(Base64.decode(cursor.getString(cursor.getColumnIndex("key")),
                        Base64.DEFAULT)), 100)
                key ?: throw RuntimeException("Read key from database failed. Unwrapping key returns null")
            }
        }
        return null
    }

    @VisibleForTesting
    fun saveRawKey(key: ByteArray) {
        val securedcontext = SDKContextHolder.getInstance()
        val wrappedKey: ByteArray?
        wrappedKey = securedcontext.cryptoProvider.encryptBytes(key)

        if(wrappedKey == null)
            throw RuntimeException("Save to database failed. Wrap key returns null.")
        val contentValues = ContentValues()
        // The wrapped bytes are Base64-encoded because the key column is text; the timestamp
        // records when the entry was written.
        contentValues.put("key",Base64.encodeToString(wrappedKey, Base64.DEFAULT))
        contentValues.put("timestamp", System.currentTimeMillis())
        context.contentResolver.insert(rawKeyUri, contentValues)
        LanriLorLog.debug(tag, "saving raw key to db")
        // A successful save is reported through the preference-error channel under the
        // DB_PASSWORD_GENERATED code.
        ReportAdapterUtil.reportPreferenceError(context, PreferenceErrorListener.PreferenceErrorCode.DB_PASSWORD_GENERATED, "RawKey for SQLCipher is saved")
    }

    @VisibleForTesting
    fun  canOpenWithRawKey(rawKey: CharArray): Boolean {
        var canOpenDb: Boolean

        val sqlCipherDatabaseHelper = SqlCipherDatabaseHelper(context, SqlCipherDatabaseHelper.SqlCipherHook())
        // A non-null handle is taken as proof that the password fits. The helper is closed
        // afterwards either way, so this check does not keep the database open.
        val db = SqlCipherDatabaseOpener.openDatabase(context, sqlCipherDatabaseHelper, rawKey)
        canOpenDb = (db != null)
        sqlCipherDatabaseHelper.close()

        LanriLorLog.debug(tag, "Opening sqlcipher database using raw key $canOpenDb")

        return canOpenDb
    }
}
