package com.lanrilor.util;

/**
 * Helpers for the property-value pairs stored in the Java system properties.
 */
public class SystemPropertyUtils {
    /**
     * Clears key from System Property.
     * @param key for clearing
     * @return Previous value associated with clear key, or null.
     */
    public static String clearProperty(String key) {
        return System.clearProperty(key);
    }
    /**
     * Checks given string is safe
     * @param value checked for safety
     * @return boolean status of safety
     */
    private static boolean isSafePropertyValue(String value) {
        // A null value throws NullPointerException here, before any property is touched.
        return value.indexOf(';') == -1;
    }

    /**
     * Sets the key-value pair to the System property. The value must not contain ';'.
     * @param key
     * @param value
     * @return The previous value of the system property.
     * @throws IllegalArgumentException if the value is not allowed
     */
    public static String setProperty(String key, String value) {
        // A value containing ';' is rejected and the existing property is left as it was.
        if(isSafePropertyValue(value)) {
            return System.setProperty(key, value);
        } else {
            throw new IllegalArgumentException("Value Not Allowed");
        }
    }
}
