package com.lanrilor.util;

import java.util.Arrays;
import java.util.Locale;

/**
 * Null-safe checks and clean-up for the byte and char arrays that carry keys and passcodes.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean isEmptyBytes(byte[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmptyChars(char[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(byte[] array) {
        return isEmptyBytes(array);
    }

    public static boolean isEmpty(char[] array) {
        return isEmptyChars(array);
    }

    public static boolean isEmptyArray(Object[] array) {
        return array == null || array.length == 0;
    }

    /** Overwrites the secret with zeros; null is ignored. */
    public static void clear(char[] array) {
        if (array != null) {
            Arrays.fill(array, '\0');
        }
    }

    public static void clear(byte[] array) {
        if (array != null) {
            Arrays.fill(array, (byte) 0);
        }
    }

    /** The chars before the first null char (all of them when there is none). */
    public static char[] getTrimmedUntilNullCharArray(char[] array) {
        if (array == null) {
            return null;
        }
        for (int i = 0; i < array.length; i++) {
            if (array[i] == '\0') {
                return Arrays.copyOf(array, i);
            }
        }
        return array;
    }

    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format(Locale.US, "%02x", b));
        }
        return builder.toString();
    }
}
