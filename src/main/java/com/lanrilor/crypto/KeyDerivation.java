package com.lanrilor.crypto;

import java.util.Locale;

/**
 * Helpers for the salt and key-check fields of encrypted file headers.
 */
public final class KeyDerivation {

    private KeyDerivation() {
    }

    /** The salt as lower-case hex text. */
    public static String encode(byte[] salt) {
        StringBuilder builder = new StringBuilder(salt.length * 2);
        for (byte b : salt) {
            builder.append(String.format(Locale.US, "%02x", b));
        }
        return builder.toString();
    }

    /** Unmasks the key-check bytes with the salt (byte-wise XOR, the salt repeating). */
    public static byte[] derive(byte[] salt, byte[] masked) {
        byte[] result = new byte[masked.length];
        for (int i = 0; i < masked.length; i++) {
            result[i] = (byte) (masked[i] ^ (salt.length == 0 ? 0 : salt[i % salt.length]));
        }
        return result;
    }
}
