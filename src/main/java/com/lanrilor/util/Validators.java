package com.lanrilor.util;

public class Validators
{

    /**
     * Returns true if the value is positive (i.e., greater than zero).
     *
     * @param value An integer.
     * @return True if the value is positive (i.e., greater than zero)
     */
    public static boolean isPositive(int value)
    {
        return value > 0;
    }


    /**
     * Determines if the specified string is not null or empty.
     *
     * @param value The string to check
     * @return true if the value if the value is not null or empty, false otherwise.
     */
    public static boolean isNotEmpty(String value)
    {
        // Whitespace-only strings count as not empty.
        return value != null && value.length() > 0;
    }

    public static boolean isNotEmptyBytes(byte[] value)
    {
        // Null and zero-length arrays both return false.
        return value != null && value.length > 0;
    }
}
