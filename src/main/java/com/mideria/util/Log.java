package com.mideria.util;

/**
 * The library's debug log: a message followed by any values, written to the Android log.
 */
public final class Log {
    private static final String TAG = "MyID";

    private Log() {
    }

    private static String join(String message, Object... values) {
        StringBuilder text = new StringBuilder(message);
        for (Object value : values) {
            text.append(' ').append(value);
        }
        return text.toString();
    }

    public static void debug(String message, Object... values) {
        android.util.Log.d(TAG, join(message, values));
    }

    public static void debugValue(String name, Object value) {
        android.util.Log.d(TAG, name + " = " + value);
    }

    public static void error(String message, Object... values) {
        android.util.Log.e(TAG, join(message, values));
    }

    /** Logs the method that called it. */
    public static void trace() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        android.util.Log.v(TAG, stack.length > 2 ? stack[2].toString() : "trace");
    }
}
