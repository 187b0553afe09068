package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

/**
 * PBKDF2 (RFC 8018) over the configured HMAC, used where the platform's key factory lacks it.
 */
public final class Pbkdf2Deriver {

    private Hmac prf;

    public void setPrf(Hmac prf) {
        this.prf = prf;
    }

    public byte[] deriveKey(byte[] password, byte[] salt, int iterations, int keyLength) {
        int hLen = prf.getDigestLength();
        int blocks = (keyLength + hLen - 1) / hLen;
        byte[] out = new byte[keyLength];
        prf.setKey(password);
        for (int block = 1; block <= blocks; block++) {
            prf.update(salt, 0, salt.length);
            prf.update(new byte[] {(byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block}, 0, 4);
            byte[] u = prf.doFinal();
            byte[] t = u.clone();
            for (int i = 1; i < iterations; i++) {
                prf.update(u, 0, u.length);
                u = prf.doFinal();
                for (int j = 0; j < t.length; j++) {
                    t[j] ^= u[j];
                }
            }
            int offset = (block - 1) * hLen;
            System.arraycopy(t, 0, out, offset, Math.min(hLen, keyLength - offset));
        }
        return out;
    }
}
