package com.lanrilor.crypto;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM with the key's own random IV: the 12-byte IV leads the output.
 */
public final class AesGcmCipher {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int TAG_BITS = 128;
    private static final int IV_LENGTH = 12;

    private AesGcmCipher() {
    }

    /** The IV followed by the sealed data; null when the key can't seal. */
    public static byte[] encrypt(byte[] data, Key key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            byte[] sealed = cipher.doFinal(data);
            byte[] result = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, result, iv.length, sealed.length);
            return result;
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    /** The clear data; null when the data was not sealed with this key. */
    public static byte[] decrypt(byte[] data, Key key) {
        if (data == null || data.length <= IV_LENGTH) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }
}
