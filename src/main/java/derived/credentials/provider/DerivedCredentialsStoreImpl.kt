/*
 * Implements DerivedCredentialsStore by forwarding each call to a KeyStoreManager taken from Koin
 * when the object is built.
 */
package derived.credentials.provider

import cert.util.KeyStoreManager
import com.bradaria.credentialext.KeyStoreType
import org.koin.java.KoinJavaComponent.get
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

class DerivedCredentialsStoreImpl : DerivedCredentialsStore {

    /**
     * Resolved once per instance, so all calls on this instance share one manager and its cached
     * password.
     */
    private val manager : KeyStoreManager = get(KeyStoreManager::class.java)

    override fun getTypeName(type: KeyStoreType): String {
        return manager.getTypeName(type)
    }

    @Throws(IOException::class)
    override fun saveKeyStore(type: KeyStoreType, store: KeyStore): Boolean {
        return manager.saveKeyStore(type, store)
    }

    override fun clearCredentials(): Boolean {
        return manager.clearCredentials()
    }

    override fun initializeSdk() {
        manager.initializeSdk()
    }

    override fun getPassword(): CharArray {
        return manager.getPassword()
    }

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class,
            CertificateException::class)
    /**
     * Narrows the return type to non-null. A null from the manager becomes a NullPointerException
     * here, in addition to the declared exceptions.
     */
    override fun loadKeyStore(type: KeyStoreType, password: CharArray?): KeyStore {
        return manager.loadKeyStore(type, password)!!
    }
}
