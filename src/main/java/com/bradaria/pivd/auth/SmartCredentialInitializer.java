/*
 * Performs one-time setup of the credential SDK and returns a shared SmartCredentialProvider;
 * later calls return the same instance whatever context they pass.
 */
package com.bradaria.pivd.auth;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialProvider;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.bradaria.credentialext.spi.provider.DerivedCredentialsKeyStoreProvider;

import java.security.Security;

/**
 * Lazily initializes the Entrust SDK, creates the shared SmartCredentialProvider and registers
 * the derived credentials key store provider as the top security provider.
 */

public class SmartCredentialInitializer {

    private static SmartCredentialProvider provider;

    /**
     * Being synchronized on the class means concurrent first calls run the setup only once.
     */
    public synchronized static SmartCredentialProvider getProvider(Context context) {

        if (provider == null) {
            // Only the application context is handed on, so the static state holds no Activity.
            Context appContext = context.getApplicationContext();
            SmartCredentialSDK.initializeOpenSslFipsCryptoProvider(appContext);
            SmartCredentialSDK.initialize(appContext);
            SmartCredentialSDK.setLoggerConfigured();
            SmartCredentialSDK.setLogLevel(4);
            provider = new SmartCredentialProvider(appContext);

            DerivedCredentialsKeyStoreProvider.setContextRef(appContext);
            // Position 1 is the highest priority, so lookups this provider can serve reach it
            // before the platform's own providers.
            Security.insertProviderAt(new DerivedCredentialsKeyStoreProvider(),1);
            String message = "Entrust SDK Version:" + SmartCredentialSDK.getSdkFullVersion();
        }
        return provider;
    }
}
