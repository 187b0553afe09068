package com.bradaria.credentialext.d;

import com.lanrilor.util.h0;

/**
 * Routes logging to h0. Debug and verbose output is dropped in every overload, and the others keep
 * their tag, message and throwable arguments.
 */
public class LanriLorLogger extends BaseLogger {

    /**
     * Debug messages are discarded so they never reach either log backend.
     */
    @Override
    public void debug(String message) {
    }

    @Override
    public void debug(String tag, String message) {
    }

    @Override
    public void error(String message) {
        h0.k(message);
    }

    @Override
    public void error(String tag, String message) {
        h0.l(tag, message);
    }

    @Override
    public void error(String tag, String message, Throwable exception) {
        h0.o(tag, message, exception);
    }

    /**
     * Unlike the base logger, wtf messages are forwarded here instead of being dropped.
     */
    @Override
    public void wtf(String message) {
        h0.t(message);
    }

    @Override
    public void info(String message) {
        h0.v(message);
    }

    @Override
    public void info(String tag, String message) {
        h0.w(tag, message);
    }

    @Override
    public void info(String message, Throwable exception) {
        h0.B(message, exception);
    }

    @Override
    public void info(String tag, String message, Throwable exception) {
        h0.z(tag, message, exception);
    }

    /**
     * Verbose messages are discarded in all overloads.
     */
    @Override
    public void verbose(String tag, String message) {
    }

    @Override
    public void verbose(String message, Throwable exception) {
    }

    @Override
    public void warn(String message) {
        h0.V(message);
    }

    @Override
    public void warn(String tag, String message) {
        h0.W(tag, message);
    }

    @Override
    public void warn(String message, Throwable exception) {
        h0.b0(message, exception);
    }

    @Override
    public void warn(String tag, String message, Throwable exception) {
        h0.Z(tag, message, exception);
    }

    @Override
    public void error(String message, Throwable exception) {
        h0.q(message, exception);
    }

    @Override
    public void verbose(String message) {
    }
}
