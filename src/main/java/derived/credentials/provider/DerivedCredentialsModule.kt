/*
 * Registers the derived credentials keystore provider first in JCA order when built, and hands out
 * the store from Koin.
 */
package derived.credentials.provider

import android.content.Context
import com.bradaria.credentialext.spi.provider.DerivedCredentialsKeyStoreProvider
import org.koin.java.KoinJavaComponent.get
import java.security.Security

class DerivedCredentialsModule(appContext: Context) : DerivedCredentialsComponent {

    override fun getDerivedStore(): DerivedCredentialsStore? = get(DerivedCredentialsStore::class.java)

    init {
        DerivedCredentialsKeyStoreProvider.setContextRef(appContext)
        // A provider already installed under that name is not added twice.
        Security.insertProviderAt(DerivedCredentialsKeyStoreProvider(),1)
    }

}
