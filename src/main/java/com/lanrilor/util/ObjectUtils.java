/*
 * equal treats two nulls as equal and otherwise calls equals on a; hash returns Arrays.hashCode
 * over the arguments.
 */
package com.lanrilor.util;

import java.util.Arrays;

/**
 * Null-safe equality and hashing for equals/hashCode implementations.
 */
public final class ObjectUtils
{
    private ObjectUtils()
    {
    }

    public static boolean equal(Object a, Object b)
    {
        return a == b || (a != null && a.equals(b));
    }

    public static int hash(Object... values)
    {
        return Arrays.hashCode(values);
    }
}
