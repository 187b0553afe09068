package com.mideria.util;

/**
 * Debug logging of the workflow screens; the same log as {@link Log}.
 */
public final class DebugLog {

    private DebugLog() {
    }

    public static void debug(String message) {
        Log.debug(message);
    }

    public static void debugValue(String name, Object value) {
        Log.debugValue(name, value);
    }

    public static void error(String message) {
        Log.error(message);
    }

    public static void trace() {
        Log.trace();
    }
}
