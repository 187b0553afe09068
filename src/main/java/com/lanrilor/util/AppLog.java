package com.lanrilor.util;

/**
 * Error logging of the file and font helpers; it goes to {@link LanriLorLog}.
 */
public final class AppLog
{
    private AppLog()
    {
    }

    public static void error(String msg)
    {
        LanriLorLog.error("", msg, (Throwable) null);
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
