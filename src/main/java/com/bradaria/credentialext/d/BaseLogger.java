/*
 * Sends messages to Android's Log at debug, error, info, verbose and warn levels. Each level has
 * overloads that either take a caller-supplied tag or use this class's fixed tag, and some also
 * take a Throwable, which Log prints with its stack trace. Logs keeps an instance of this class
 * and forwards every call to it, and subclasses override individual levels to send output
 * somewhere else.
 */
package com.bradaria.credentialext.d;

import android.util.Log;

public class BaseLogger {
    /**
     * Tag used by every overload that has no tag parameter.
     */
    private static final String TAG = "DefaultLogger";

    /**
     * Package-private, so only code in this package, such as Logs and the subclasses here, can
     * create instances.
     */
    BaseLogger() {
    }

    public void debug(String message) {
        Log.d(TAG, message);
    }

    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public void error(String message) {
        Log.e(TAG, message);
    }

    public void error(String tag, String message) {
        Log.e(tag, message);
    }

    public void error(String message, Throwable exception) {
        Log.e(TAG, message, exception);
    }

    public void error(String tag, String message, Throwable exception) {
        Log.e(tag, message, exception);
    }

    public void wtf(String message) {

    }

    public void info(String message) {
        Log.i(TAG, message);
    }

    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    public void info(String message, Throwable exception) {
        Log.i(TAG, message, exception);
    }

    public void info(String tag, String message, Throwable exception) {
        Log.i(tag, message, exception);
    }

    public void verbose(String message) {
        Log.v(TAG, message);
    }

    public void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public void verbose(String message, Throwable exception) {
        Log.v(TAG, message, exception);
    }


    public void warn(String message) {
        Log.w(TAG, message);
    }

    public void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public void warn(String message, Throwable exception) {
        Log.w(TAG, message, exception);
    }

    public void warn(String tag, String message, Throwable exception) {
        Log.w(tag, message, exception);
    }
}
