/*
 * Stand-in for the OpenSSL JNI key-derivation helper (the native library can't be had on the JVM): derives
 * SQLCipher 3 and 4 database keys with PBKDF2 on the JDK's crypto (JCA).
 */
package com.lanrilor.crypto.openssl;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class OpenSSLCryptUtil {

    private static final OpenSSLCryptUtil INSTANCE = new OpenSSLCryptUtil();
    private static final int KEY_LENGTH = 32;

    private OpenSSLCryptUtil() {
    }

    public static OpenSSLCryptUtil getInstance() {
        return INSTANCE;
    }

    /** SQLCipher 3 key: PBKDF2-HMAC-SHA1, 32 bytes. */
    public byte[] generateDerivedKeyV3(byte[] password, byte[] salt, int iterations) {
        return pbkdf2("HmacSHA1", password, salt, iterations);
    }

    /** SQLCipher 4 key: PBKDF2-HMAC-SHA512, 32 bytes. */
    public byte[] generateDerivedKeyV4(byte[] password, byte[] salt, int iterations) {
        return pbkdf2("HmacSHA512", password, salt, iterations);
    }

    /** PBKDF2 over raw password bytes (RFC 8018), one 32-byte block or more. */
    private static byte[] pbkdf2(String algorithm, byte[] password, byte[] salt, int iterations) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(password.length == 0 ? new byte[1] : password, algorithm));
            byte[] result = new byte[KEY_LENGTH];
            int offset = 0;
            for (int block = 1; offset < KEY_LENGTH; block++) {
                mac.update(salt);
                mac.update(new byte[]{(byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block});
                byte[] u = mac.doFinal();
                byte[] t = u.clone();
                for (int i = 1; i < iterations; i++) {
                    u = mac.doFinal(u);
                    for (int j = 0; j < t.length; j++) {
                        t[j] ^= u[j];
                    }
                }
                int length = Math.min(t.length, KEY_LENGTH - offset);
                System.arraycopy(t, 0, result, offset, length);
                offset += length;
            }
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
