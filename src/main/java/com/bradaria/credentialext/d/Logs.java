/*
 * Static facade that passes every logging call to one shared BaseLogger. It starts with the plain
 * android.util.Log implementation, and after setLogger swaps in another logger, such as
 * LanriLorLogger, all later calls from any class go to that logger.
 */
package com.bradaria.credentialext.d;

public class Logs {
    /**
     * Default sink that writes through android.util.Log until setLogger replaces it.
     */
    private static BaseLogger logger = new BaseLogger();

    private Logs() {}

    public static void debug(String message) {
        logger.debug(message);
    }

    public static void debug(String tag, String message) {
        logger.debug(tag, message);
    }

    public static void error(String message) {
        logger.error(message);
    }

    public static void error(String tag, String message) {
        logger.error(tag, message);
    }

    public static void error(String tag, String message, Throwable exception) {
        logger.error(tag, message, exception);
    }

    public static void error(String message, Throwable exception) {
        logger.error(message, exception);
    }

    /**
     * With the default logger this writes nothing; output appears only after a logger that
     * overrides wtf, such as LanriLorLogger, is installed.
     */
    public static void wtf(String message) {
        logger.wtf(message);
    }

    public static void info(String message) {
        logger.info(message);
    }

    public static void info(String tag, String message) {
        logger.info(tag, message);
    }

    public static void info(String message, Throwable exception) {
        logger.info(message, exception);
    }

    public static void info(String tag, String message, Throwable exception) {
        logger.info(tag, message, exception);
    }

    /**
     * Passing null makes every later logging call throw NullPointerException, because each method
     * calls logger without a check.
     */
    public static void setLogger(BaseLogger newLogger) {
        logger = newLogger;
    }

    public static void verbose(String message) {
        logger.verbose(message);
    }

    public static void verbose(String tag, String message) {
        logger.verbose(tag, message);
    }

    public static void verbose(String message, Throwable exception) {
        logger.verbose(message, exception);
    }

    public static void warn(String message) { logger.warn(message); }

    public static void warn(String tag, String message) {
        logger.warn(tag, message);
    }

    public static void warn(String message, Throwable exception) {
        logger.warn(message, exception);
    }

    public static void warn(String tag, String message, Throwable exception) {
        logger.warn(tag, message, exception);
    }
}
