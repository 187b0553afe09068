package com.lanrilor.crypto;

import android.util.Base64;

/**
 * Text form of encrypted bytes kept in preferences (Base64, no line breaks).
 */
public final class EncodingUtils {

    private EncodingUtils() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
