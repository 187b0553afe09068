package com.lanrilor.crypto.provider;

import android.content.Context;

import com.lanrilor.crypto.provider.keystore.AwKeyStoreSpi;

import java.security.Provider;

/**
 * The SDK's security provider: it serves the SDK key store under the type "AWKeyStore".
 * AWSDKApplicationDelegate installs it first in the provider list at startup.
 */
public final class AWSecurityProvider extends Provider {

    public AWSecurityProvider(Context context) {
        super("AWSecurityProvider", 1.0, "SDK key store (AWKeyStore)");
        // The key store reaches its table through the app's provider; the JCA creates it with no arguments.
        AwKeyStoreSpi.setContext(context);
        put("KeyStore.AWKeyStore", AwKeyStoreSpi.class.getName());
        AwKeyStoreSpi.setContext(context); // the key store reaches its table through the app's provider
    }
}
