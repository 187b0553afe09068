package com.lanrilor.util;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class CharArrayUtils {
    /** Changes a character array to a byte array in UTF-8 encoding.
     * @param chars character array to convert to bytes
     * @return bytes in utf-8, or null if the input array is null
     */
    @Nullable
    public static byte[] toUtf8Bytes(char[] chars) {
        if (chars == null) {
            return null;
        }

        ByteBuffer bytes = Charset.forName("UTF-8").encode(CharBuffer.wrap(chars));
        // The encoder's backing array can be longer than the encoded data, so only the bytes up to
        // limit are copied.
        return Arrays.copyOf(bytes.array(), bytes.limit());
    }

    public static char[] bytesToLatin1Chars(final byte[] bytes) {
        // ISO-8859-1 maps each byte to exactly one char from 0 to 255, so the result has the same
        // length as the input.
        final CharBuffer latin1 = Charset.forName("ISO-8859-1").decode(ByteBuffer.wrap(bytes));
        final char[] chars = new char[latin1.limit()];
        latin1.get(chars);
        return chars;
    }

    public static byte[] charsToLatin1Bytes(final char[] chars) {
        // Chars above 0xFF cannot be encoded in ISO-8859-1. Charset.encode replaces them with its
        // replacement byte rather than failing.
        final ByteBuffer latin1 = Charset.forName("ISO-8859-1").encode(CharBuffer.wrap(chars));
        final byte[] bytes = new byte[latin1.limit()];
        latin1.get(bytes);
        return bytes;
    }

    /**
     * @param arr array to check if all zeros
     * @return true for empty or null input array true if the array has all zeros
     */
    public static boolean isAllZero(final char[] arr) {
        // Null counts as all zero, and so does an empty array.
        if (arr == null) {
            return true;
        }
        for (char c : arr) {
            if (c != 0) {
                return false;
            }
        }
        return true;
    }
}
