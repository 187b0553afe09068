package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

/**
 * HMAC-SHA256, the pseudo-random function of the bundled PBKDF2.
 */
public final class HmacPrf extends Hmac {

    public HmacPrf() {
        super(new Sha256Digest(), 64);
    }
}
