/*
 * Declares a Koin module that wires the credentials classes for injection. Factory entries build a
 * new instance on each request, while KeyStoreManager and CredentialsDbHelper are single, so one
 * shared instance serves the whole Koin context.
 */
package credentials.manager

import androidx.preference.PreferenceManager
import cert.util.KeyStoreManager
import com.lanrilor.sdk.context.SDKContextHolder
import com.bradaria.credentialext.spi.provider.DerivedCredentialsKeyStoreProvider
import credentials.database.CredentialsDbHelper
import derived.credentials.provider.DerivedCredentialsStore
import derived.credentials.provider.DerivedCredentialsStoreImpl
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Qualifier names let the two SharedPreferences factories below coexist, since both bind the same
 * type.
 */
const val defaultPrefsName = "defaultSharedPrefs"
const val appPrefsName = "applicationSharedPrefs"

val credentialsModule = module {
    factory { CredentialsManager(get()) }
    factory(named(defaultPrefsName)) { PreferenceManager.getDefaultSharedPreferences(get()) }
    factory(named(appPrefsName)) { SDKContextHolder.getInstance().defaultPreferences }
    factory<DerivedCredentialsStore> { DerivedCredentialsStoreImpl() }
    factory { DerivedCredentialsKeyStoreProvider() }
    single { KeyStoreManager(get()) }
    single { CredentialsDbHelper(get(), null) }
}
