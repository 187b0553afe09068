/*
 * Stand-in for org.conscrypt.OpenSSLProvider, the provider the SDK puts first once its FIPS OpenSSL
 * libraries are loaded. conscrypt-openjdk-uber ships its native part for x86-64 Linux only, so the
 * served class can't be built on an Arm host, and its signed package takes no added class. The
 * FIPS OpenSSL engine is native code that can't be had on this host, so this provider adds no
 * services: lookups pass on to the JDK's providers, which do the work.
 */
package com.solrator.identityGuard.mobilesc.sdk.crypto.android;

import java.security.Provider;

public final class OpenSSLProvider extends Provider {

    public OpenSSLProvider() {
        super("AndroidOpenSSL", 1.0, "Stand-in for the OpenSSL FIPS provider");
    }
}
