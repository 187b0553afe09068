package com.solrator.identityGuard.mobilesc.sdk.crypto.android;

import java.security.SecureRandom;

/**
 * Process-wide crypto set-up the SDK runs once (guarded by SdkInitState): it seeds the platform's
 * random generator so that the first key generation does not block on it later.
 */
public final class CryptoInitializer {

    private CryptoInitializer() {
    }

    public static void initialize() {
        new SecureRandom().nextBytes(new byte[16]);
    }
}
