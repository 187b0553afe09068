package com.bradaria.pivd

import android.content.Context
import android.content.Intent
import com.bradaria.pivd.activity.PIVDSplashActivity
import com.lanrilor.app.AWApplication
import com.lanrilor.util.LanriLorLog
import credentials.manager.credentialsModule
import derived.credentials.provider.DerivedCredentialsComponent
import derived.credentials.provider.DerivedCredentialsModule
import derived.credentials.provider.DerivedCredentialsStore
import org.koin.core.context.loadKoinModules
import java.security.cert.X509Certificate

/**
 * The PIV-D application: the SDK application with the credential store added. The credentials
 * and PDF signing definitions join the SDK's Koin context, the derived credentials keystore
 * provider is installed when the SDK starts its services, and every screen the SDK opens on its
 * own (after login, or as fallback) is the launcher, which routes from there.
 */
class PIVDApplication : AWApplication(), DerivedCredentialsComponent {

    private var derivedCredentials: DerivedCredentialsModule? = null

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        loadKoinModules(listOf(credentialsModule, getModule()))
    }

    override fun startServices() {
        super.startServices()
        derivedCredentials()
    }

    @Synchronized
    private fun derivedCredentials(): DerivedCredentialsModule =
        derivedCredentials ?: DerivedCredentialsModule(this).also { derivedCredentials = it }

    override fun getDerivedStore(): DerivedCredentialsStore? = derivedCredentials().getDerivedStore()

    override fun getFallbackIntent(): Intent = Intent(this, PIVDSplashActivity::class.java)

    override fun getMainActivityIntent(): Intent = Intent(this, PIVDSplashActivity::class.java)

    override fun onSSLPinningValidationFailure(host: String, serverCACert: X509Certificate?) {
        LanriLorLog.error(TAG, "SSL pinning validation failed for $host")
    }

    override fun onSSLPinningRequestFailure(host: String, serverCACert: X509Certificate?) {
        LanriLorLog.error(TAG, "SSL pinning request failed for $host")
    }

    private companion object {
        const val TAG = "PIVDApplication"
    }
}
