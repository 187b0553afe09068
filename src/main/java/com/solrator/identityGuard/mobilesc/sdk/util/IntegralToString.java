/*
 * Converts between byte arrays and hex text, two characters per byte.
 */
package com.solrator.identityGuard.mobilesc.sdk.util;

/**
 * Hex text of byte arrays, as the card's image extraction reads it.
 */
public final class IntegralToString {

    private IntegralToString() {
    }

    public static String bytesToHexString(byte[] data, boolean upperCase) {
        char[] digits = (upperCase ? "0123456789ABCDEF" : "0123456789abcdef").toCharArray();
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The shift sign-extends a negative byte, so the mask is needed to keep only the high
            // nibble. For example, byte 0xAB shifts to 0xFFFFFFFA, which masks to 10, giving digit
            // 'a' or 'A'.
            out[2 * i] = digits[(data[i] >> 4) & 0xf];
            out[2 * i + 1] = digits[data[i] & 0xf];
        }
        return new String(out);
    }

    public static byte[] hexStringToByteArray(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // An odd-length string drops its last character. A non-hex character makes
            // Character.digit return -1, whose set bits are ORed into the byte, so no exception is
            // raised.
            out[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return out;
    }
}
