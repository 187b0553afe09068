package com.lanrilor.util;

import java.util.Arrays;

/**
 * Checks and helpers for byte, char and object arrays holding keys, passwords and values.
 */
public final class ArrayUtils
{
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private ArrayUtils()
    {
    }

    public static boolean isEmptyBytes(byte[] array)
    {
        return array == null || array.length == 0;
    }

    public static boolean isEmptyChars(char[] array)
    {
        return array == null || array.length == 0;
    }

    public static boolean isEmptyArray(Object[] array)
    {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(byte[] array)
    {
        return isEmptyBytes(array);
    }

    public static boolean isEmpty(char[] array)
    {
        return isEmptyChars(array);
    }

    public static boolean isEmpty(Object[] array)
    {
        return isEmptyArray(array);
    }

    /** Overwrites a password or key in memory. */
    public static void clear(char[] array)
    {
        if (array != null)
        {
            Arrays.fill(array, '\0');
        }
    }

    public static void clear(byte[] array)
    {
        if (array != null)
        {
            Arrays.fill(array, (byte) 0);
        }
    }

    /** The chars before the first null char (all of them when there is none). */
    public static char[] getTrimmedUntilNullCharArray(char[] array)
    {
        if (array == null)
        {
            return null;
        }
        for (int i = 0; i < array.length; i++)
        {
            if (array[i] == '\0')
            {
                return Arrays.copyOf(array, i);
            }
        }
        return array;
    }

    /** Upper-case hex, two digits a byte; an empty string for null. */
    public static String toHexString(byte[] bytes)
    {
        if (bytes == null)
        {
            return "";
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            out[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(out);
    }
}
