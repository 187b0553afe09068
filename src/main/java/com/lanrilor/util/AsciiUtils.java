package com.lanrilor.util;

/**
 * Common utility methods for operations on ASCII characters.
 */

public class AsciiUtils {
    /**
     * @param ch char to be checked if its a printable or not
     * @return true for any printable ASCII char else false
     */
    public static boolean isPrintableAscii(char ch) {
        return ch >= ' ' && ch < 127;
    }
}
