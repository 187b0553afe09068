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
        put("KeyStore.AWKeyStore", AwKeyStoreSpi.class.getName());
        // The key store reaches its table through the app's provider: it needs the context first.
        AwKeyStoreSpi.setContext(context);
    }
}
