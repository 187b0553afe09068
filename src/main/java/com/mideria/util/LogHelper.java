package com.mideria.util;

/**
 * Logging for objects that report their own state; the same log as {@link Log}.
 */
public final class LogHelper {

    private LogHelper() {
    }

    public static void debug(Object source, String message) {
        Log.debug(source.getClass().getSimpleName() + ": " + message);
    }

    public static void error(String message) {
        Log.error(message);
    }
}
