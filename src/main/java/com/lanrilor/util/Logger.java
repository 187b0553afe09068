/*
 * Each call goes straight to LanriLorLog at the level its name gives. Calls without a tag pass an
 * empty tag, and calls without a throwable pass null, so no message is dropped for lack of either.
 */
package com.lanrilor.util;

/**
 * The older logging entry point (network messages, task queue, session code): every call goes to
 * {@link LanriLorLog}.
 */
public final class Logger
{
    /**
     * Private so the class is never created; every member is static.
     */
    private Logger()
    {
    }

    public static void verbose(String msg)
    {
        LanriLorLog.verbose("", msg, (Throwable) null);
    }

    public static void verbose(String tag, String msg)
    {
        LanriLorLog.verbose(tag, msg, (Throwable) null);
    }

    public static void debug(String msg)
    {
        LanriLorLog.debug("", msg, (Throwable) null);
    }

    public static void debug(String tag, String msg)
    {
        LanriLorLog.debug(tag, msg, (Throwable) null);
    }

    public static void info(String msg)
    {
        LanriLorLog.info("", msg, (Throwable) null);
    }

    public static void info(String tag, String msg)
    {
        LanriLorLog.info(tag, msg, (Throwable) null);
    }

    /**
     * Goes to LanriLorLog.log, which takes only a tag and a message, unlike the level-named
     * methods.
     */
    public static void log(String tag, String msg)
    {
        LanriLorLog.log(tag, msg);
    }

    /**
     * Only this warn form takes a throwable, and it has no tag. The tagged form is warning, which
     * calls LanriLorLog.warning rather than warn.
     */
    public static void warn(String msg, Throwable tr)
    {
        LanriLorLog.warn("", msg, tr);
    }

    public static void warning(String tag, String msg)
    {
        LanriLorLog.warning(tag, msg, null);
    }

    public static void error(String msg)
    {
        LanriLorLog.error("", msg, (Throwable) null);
    }

    public static void error(String msg, Throwable tr)
    {
        LanriLorLog.error("", msg, tr);
    }

    public static void error(String tag, String msg)
    {
        LanriLorLog.error(tag, msg, (Throwable) null);
    }

    public static void error(String tag, String msg, Throwable tr)
    {
        LanriLorLog.error(tag, msg, tr);
    }
}
