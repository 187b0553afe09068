/*
 * Stand-in for org.conscrypt.JSSEProvider, which exists only inside Android's platform build of
 * Conscrypt: conscrypt-openjdk-uber does not ship it, and a class added to its signed package
 * cannot load. The SDK installs it next to OpenSSLProvider, which already offers TLS, so this
 * provider adds no services.
 */
package com.solrator.identityGuard.mobilesc.sdk.crypto.android;

import java.security.Provider;

public final class JSSEProvider extends Provider {

    public JSSEProvider() {
        super("HarmonyJSSE", 1.0, "Stand-in for the platform JSSE provider");
    }
}
