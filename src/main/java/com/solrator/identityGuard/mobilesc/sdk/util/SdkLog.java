/*
 * Thin static wrapper over android.util.Log. Each method forwards the tag, message and optional
 * throwable unchanged to the Log call of the matching level.
 */
package com.solrator.identityGuard.mobilesc.sdk.util;

import android.util.Log;

/**
 * The SDK's log writer: hands each message to Android's log under the caller's tag.
 */
public final class SdkLog {

    private SdkLog() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * Same level as warn: both names call Log.w, and only this name also has a throwable overload.
     */
    public static void warning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warning(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
