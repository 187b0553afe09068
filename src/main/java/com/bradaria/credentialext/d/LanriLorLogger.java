/*
 * Subclass of BaseLogger that can be installed through Logs.setLogger. It overrides every
 * inherited method, so nothing it handles reaches android.util.Log. Error, info and warn calls go
 * to LanriLorLog at the same level and with the same arguments. wtf, which writes nothing in the
 * base class, is logged here as an error.
 */
package com.bradaria.credentialext.d;

import com.lanrilor.util.LanriLorLog;

/**
 * Routes logging to LanriLorLog. Debug and verbose output is dropped in every overload, and the others keep
 * their tag, message and throwable arguments.
 */
public class LanriLorLogger extends BaseLogger {

    /**
     * Overriding with an empty body and not calling super is what keeps the base class from
     * writing this text to android.util.Log.
     */
    @Override
    public void debug(String message) {
    }

    @Override
    public void debug(String tag, String message) {
    }

    @Override
    public void error(String message) {
        LanriLorLog.error(message);
    }

    @Override
    public void error(String tag, String message) {
        LanriLorLog.error(tag, message);
    }

    @Override
    public void error(String tag, String message, Throwable exception) {
        LanriLorLog.error(tag, message, exception);
    }

    /**
     * Sent through LanriLorLog.error, so a wtf message appears as an ordinary error entry.
     */
    @Override
    public void wtf(String message) {
        LanriLorLog.error(message);
    }

    @Override
    public void info(String message) {
        LanriLorLog.info(message);
    }

    @Override
    public void info(String tag, String message) {
        LanriLorLog.info(tag, message);
    }

    @Override
    public void info(String message, Throwable exception) {
        LanriLorLog.info(message, exception);
    }

    @Override
    public void info(String tag, String message, Throwable exception) {
        LanriLorLog.info(tag, message, exception);
    }

    @Override
    public void verbose(String tag, String message) {
    }

    @Override
    public void verbose(String message, Throwable exception) {
    }

    @Override
    public void warn(String message) {
        LanriLorLog.warn(message);
    }

    @Override
    public void warn(String tag, String message) {
        LanriLorLog.warn(tag, message);
    }

    @Override
    public void warn(String message, Throwable exception) {
        LanriLorLog.warn(message, exception);
    }

    @Override
    public void warn(String tag, String message, Throwable exception) {
        LanriLorLog.warn(tag, message, exception);
    }

    /**
     * Without this override, an error call with a message and a Throwable but no tag would fall
     * through to BaseLogger and reach android.util.Log.
     */
    @Override
    public void error(String message, Throwable exception) {
        LanriLorLog.error(message, exception);
    }

    /**
     * This single-argument verbose overload must also be overridden as empty, or it would still
     * log through the base class.
     */
    @Override
    public void verbose(String message) {
    }
}
