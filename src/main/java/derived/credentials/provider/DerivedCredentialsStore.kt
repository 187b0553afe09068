/*
 * Declares the keystore operations on derived credentials: type naming, loading and saving per
 * KeyStoreType, clearing, SDK setup and password retrieval.
 */
package derived.credentials.provider

import com.bradaria.credentialext.KeyStoreType
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

interface DerivedCredentialsStore {

    fun getTypeName(type: KeyStoreType): String

    @Throws(IOException::class)
    fun saveKeyStore(type: KeyStoreType, keyStore: KeyStore): Boolean

    fun clearCredentials(): Boolean

    fun initializeSdk()

    fun getPassword(): CharArray

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class,
            CertificateException::class)
    /**
     * The password may be null; what loading does with it is left to the implementation.
     */
    fun loadKeyStore(type: KeyStoreType, password: CharArray?): KeyStore?

}
