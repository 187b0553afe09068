/*
 * Stand-in for org.conscrypt.JSSEProvider, which exists only inside Android's platform build of
 * Conscrypt (conscrypt-openjdk-uber does not ship it). The SDK installs it next to
 * OpenSSLProvider; OpenSSLProvider already offers TLS, so this provider adds no services.
 */
package org.conscrypt;

import java.security.Provider;

public final class JSSEProvider extends Provider {

    public JSSEProvider() {
        super("HarmonyJSSE", 1.0, "Stand-in for the platform JSSE provider");
    }
}
