package cert.util

import android.content.Context
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import com.lanrilor.crypto.keyderivation.SecureBuffers
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.sdk.context.SDKContextHolder
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.ArrayUtils
import com.lanrilor.util.RandomGenerator
import com.bradaria.credentialext.KeyStoreType
import com.bradaria.credentialsframework.provider.CredentialsProvider
import org.apache.commons.codec.DecoderException
import org.apache.commons.codec.binary.Hex
import org.koin.java.KoinJavaComponent.get
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Manages the PKCS12 keystores kept by the [CredentialsProvider], one per [KeyStoreType].
 * Retrieving or saving keystores is done via [loadKeyStore] and [saveKeyStore].
 */
class KeyStoreManager(context: Context) {

    /**
     * Uses the Context from Koin; the constructor parameter is never used.
     */
    private val context : Context = get(Context::class.java)

    private val keystoreDirectory : File = File(context.filesDir, "jks")
    /**
     * Starts empty; the first getPassword call fills it.
     */
    private var password = CharArray(0)

    /**
     * mkdir creates only the last directory, which is enough because filesDir already exists.
     */
    init {
        if (!keystoreDirectory.exists()) keystoreDirectory.mkdir()
    }

    private fun createEmptyKeyStore(): KeyStore {
        LanriLorLog.debug(TAG, "creating empty keystore")
        val ks = KeyStore.getInstance("PKCS12")
        // Loading with a null stream creates a new, empty keystore.
        ks.load(null, null)
        return ks
    }

    /**
     * A missing preference gives an empty string; a null decode result gives an empty array, which
     * then counts as "no password".
     */
    private val storedPasswordBytes: ByteArray
        get() {
            val sdkContext = SDKContextHolder.getInstance()
            val encodedPassword = sdkContext.appPreferences.getString(PASSWORD_KEY, "")
            val passwordBytes = sdkContext.cryptoProvider.decryptString2(encodedPassword)
            return passwordBytes ?: ByteArray(0)
        }

    /**
     * Does nothing and returns false while the SDK is idle. Otherwise it returns the result of the
     * synchronous commit.
     */
    fun clearCredentials(): Boolean {
        LanriLorLog.debug(TAG, "clearing credentials in secure preferences.")
        val sdkContext = SDKContextHolder.getInstance()
        if(sdkContext.state == SDKContext.State.IDLE) {
            return false
        }

        return SDKContextHolder.getInstance().consolePreferences.edit()
            .remove("PKCS_12_dcBradaRiaDerivedCredentialAuthentication")
            .remove("PKCS_12_dcBradaRiaDerivedCredentialEncryption")
            .remove("PKCS_12_dcBradaRiaDerivedCredentialSignature")
            .commit()
    }

    /**
     * Retrieve the type name associated to the specified [KeyStoreType]
     *
     *
     * @param  type  The [KeyStoreType] to retrieve.
     * @return  A String representing the name associated to the specified [KeyStoreType].
     */
    fun getTypeName(type: KeyStoreType): String {
        return type.type
    }

    /**
     * Loads the stored password, migrating one left in the old preferences, and
     * generates a random one when none is stored.
     */
    private fun initializePassword() {
        val sdkContext = SDKContextHolder.getInstance()
        if (sdkContext.state === SDKContext.State.IDLE) {
            initializeSdk()
        }
        if (sdkContext.state !== SDKContext.State.IDLE) {
            val old_prefs = sdkContext.defaultPreferences
            val encodedPassword = old_prefs.getString(PASSWORD_KEY, "")
            if (!TextUtils.isEmpty(encodedPassword)) {
                try {
                    // The old preference holds hex text; each two characters become one byte.
                    val passwordBytes: ByteArray = Hex.decodeHex(encodedPassword!!.toCharArray())
                    val status = storePasswordBytes(passwordBytes)
                    if (status) {
                        // clean up old password if successfully wrote new password
                        old_prefs.edit().remove(PASSWORD_KEY).apply()
                    }
                } catch (exception: DecoderException) {
                    LanriLorLog.warn(TAG,"Exception while decoding the old password.")
                }
            }
            // 100: context key lifespan
            password = SecureBuffers.registerChars(Hex.encodeHex(storedPasswordBytes), 100)

            //if no password exists, generate new password
            if (ArrayUtils.isEmptyChars(password)) {
                // 32 random bytes become a 64-character hex password.
                val keyStorePasswordBytes: ByteArray = RandomGenerator.generateRandomBytes(32.toByte())
                // The new password is used only if it was saved, so later loads can never use a
                // password that was not persisted.
                if (storePasswordBytes(keyStorePasswordBytes)) {
                    password = SecureBuffers.registerChars(Hex.encodeHex(keyStorePasswordBytes), 100)
                }
            }
        } else {
            LanriLorLog.warn(TAG, "SDK State is Idle need to initialize")
        }
    }

    /**
     * Returns the commit result; the password is encoded with the SDK crypto provider before it is
     * written.
     */
    private fun storePasswordBytes(passwordBytes: ByteArray): Boolean {
        val sdkContext = SDKContextHolder.getInstance()
        return sdkContext.appPreferences.edit().putString(PASSWORD_KEY,
                sdkContext.cryptoProvider.decryptBytes(passwordBytes)).commit()
    }

    /**
     * Checks whether the provided PKCS12 [KeyStore] may replace the currently stored
     * [KeyStore] of the given type.
     *
     * @param newPkcs12 -- The provided PKCS12 [KeyStore].
     * @param oldPkcs12 -- The currently stored PKCS12 [KeyStore].
     * @param type -- The [KeyStoreType] to evaluate.
     * @return True if nothing is stored yet or the new certificate is the one selected for the type; otherwise false.
     */
    private fun keyStoresMatch(newPkcs12: KeyStore, oldPkcs12: KeyStore?,
                               type: KeyStoreType): Boolean {
        // Defaults to accepting, which applies when nothing is stored yet.
        var match = true
        // if the keystore doesn't exist or is empty, the new one is accepted
        if (oldPkcs12 != null && oldPkcs12.size() != 0) {
            val oldCertificate = oldPkcs12.getCertificate()
            val newCertificate = newPkcs12.getCertificate()

            // If either certificate cannot be read, the new keystore is rejected.
            if (newCertificate != null && oldCertificate != null) {
                // match if the new certificate is the one selected for this type
                val keystoreCertificate =
                    listOf(oldCertificate, newCertificate).getCertificate(type)
                // The selection picks between the two certificates, so the new keystore wins only
                // when it is the one chosen for this type.
                match = newCertificate == keystoreCertificate
            } else {
                match = false
            }
        }

        return match
    }

    /**
     * Retrieves the stored password this [KeyStoreManager] uses to
     * access the [KeyStore], initializing it when empty.
     *
     * @return The stored password.
     */
    @Synchronized
    fun getPassword(): CharArray {
        if (ArrayUtils.isEmptyChars(password)) {
            initializePassword()
        }
        return password
    }

    /**
     * Get password even if it is empty
     *
     * @return password this [KeyStoreManager] uses to
     * access the [KeyStore]
     */
    val cachedPassword: CharArray
        get() = password

    /**
     * Waits up to 10 seconds for the SDK to initialize.
     *
     */
    fun initializeSdk() {
        try {
            LanriLorLog.info(TAG, "Initializing sdk in background")
            (context as UnifiedPinComponent).pinController.checkEscrowed().get(10, TimeUnit.SECONDS)

        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            LanriLorLog.warn(TAG, "exception in sdk initialization")
        } catch (e: ExecutionException) {
            LanriLorLog.warn(TAG, "exception in sdk initialization")
        } catch (e: TimeoutException) {
            LanriLorLog.warn(TAG, "exception in sdk initialization")
        }

    }

    /**
     * Retrieves the [KeyStore] of the specified [KeyStoreType].
     * If the keystore is not found, a new empty instance is created.
     * This method will only throw an exception if the keystore has
     * been retrieved but not successfully loaded.
     *
     * @param  type    The [KeyStoreType] of the keystore to retrieve.
     * @param  password  The password to load the keystore from storage.
     * @return  The loaded [KeyStore], or a new empty one.
     * @throws IOException Thrown if the keystore has been retrieved but not successfully loaded.
     */
    @Suppress("NestedBlockDepth")
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class,
            CertificateException::class)
    fun loadKeyStore(type: KeyStoreType, password:CharArray?): KeyStore? {
        val contentResolver = context.contentResolver
        val uri = CredentialsProvider.buildKeyStoreUri(type).build()

        var ks: KeyStore? = null
        try {
            // A missing file or null descriptor gives an empty keystore rather than an error; a
            // file that fails to load is rethrown as IOException.
            ks = KeyStore.getInstance("PKCS12")
            val fd = contentResolver.openFileDescriptor(uri, "r")
            if (fd != null) {
                val inputStream = ParcelFileDescriptor.AutoCloseInputStream(fd)
                // Loading with the wrong password fails with IOException, which is wrapped below.
                inputStream.use { ks!!.load(it, password) }
            } else {
                ks = createEmptyKeyStore()
            }
        } catch (e: FileNotFoundException) {
            // FileNotFoundException extends IOException, so it must be caught before the
            // IOException branch.
            LanriLorLog.notice(TAG, "could not find keystore file for $type")
            ks = createEmptyKeyStore()
        } catch (e: CertificateException) {
            LanriLorLog.error(TAG, "could not load keystore", e)
            throw IOException("could not load keystore", e)
        } catch (e: NoSuchAlgorithmException) {
            LanriLorLog.error(TAG, "could not load keystore", e)
            throw IOException("could not load keystore", e)
        } catch (e: KeyStoreException) {
            LanriLorLog.error(TAG, "could not load keystore", e)
            throw IOException("could not load keystore", e)
        } catch (e: IOException) {
            LanriLorLog.error(TAG, "could not load keystore", e)
            throw IOException("could not load keystore", e)
        }

        return ks
    }

    /**
     * Saves the specified [KeyStore] with the specified [KeyStoreType]
     * to be retrieved by [loadKeyStore].
     *
     * @param  type The [KeyStoreType] associated to this keystore.
     * @param  newPkcs12 The [KeyStore] to save as a PKCS12 keystore.
     * @return True if the keystore replaced the stored one; otherwise false.
     */
    @Throws(IOException::class)
    fun saveKeyStore(type: KeyStoreType, newPkcs12: KeyStore): Boolean {
        // Returns false, without writing, when the new keystore is rejected.
        LanriLorLog.debug(TAG, "saving keystore of type:f ${type.type}")
        return saveToCredentialsProvider(type, newPkcs12)
    }

    /**
     * Sets the password used to load and store keystores.
     *
     * @param password the keystore password
     */
    fun setPassword(password : CharArray) {
        // Replaces the cached password directly, without storing it in preferences.
        this.password = password
    }

    @Throws(IOException::class)
    private fun saveToCredentialsProvider(type: KeyStoreType, newPkcs12: KeyStore): Boolean {
        val contentResolver = context.contentResolver
        val uri = CredentialsProvider.buildKeyStoreUri(type).build()

        try {
            // The stored keystore is loaded with the current password; failing to load it aborts
            // the save with IOException.
            val isMatchingKeyStoreType = keyStoresMatch(newPkcs12,
                    loadKeyStore(type, getPassword()), type)
            if (isMatchingKeyStoreType) {
                LanriLorLog.debug(TAG, "Replacing credential for type: $type")
                // A null descriptor skips writing but still returns true.
                val fd = contentResolver.openFileDescriptor(uri, "w") ?: return true
                // The keystore is stored with the same password that loadKeyStore uses to read it.
                ParcelFileDescriptor.AutoCloseOutputStream(fd).use {
                    newPkcs12.store(
                        it,
                        getPassword()
                    )
                }
                return true
            }
            return false
        } catch (e: FileNotFoundException) {
            LanriLorLog.notice(TAG, "could not find keystore file for $type")
            // Rethrown as it is, so callers see FileNotFoundException rather than a wrapped
            // IOException.
            throw e
        } catch (e: CertificateException) {
            LanriLorLog.error(TAG, "could not save keystore", e)
            throw IOException("could not save keystore", e)
        } catch (e: NoSuchAlgorithmException) {
            LanriLorLog.error(TAG, "could not save keystore", e)
            throw IOException("could not save keystore", e)
        } catch (e: KeyStoreException) {
            LanriLorLog.error(TAG, "could not save keystore", e)
            throw IOException("could not save keystore", e)
        } catch (e: IOException) {
            LanriLorLog.error(TAG, "could not save keystore", e)
            throw IOException("could not save keystore", e)
        }

    }

    companion object {
        private val TAG = "KeyStoreManager"
        /**
         * The same key name is used in both the default and the app preferences, which the
         * migration relies on.
         */
        private val PASSWORD_KEY = "keystore_pwd"
    }
}
