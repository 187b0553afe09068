package com.lanrilor.log.rolling;

import android.util.Log;
import android.util.SparseArray;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One formatted log line, built once in the constructor as "[timestamp]-level letter-message\r\n".
 */
public class LogEntry {

    private static final String FORMAT = "%s-%s-%s\r\n";
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("[MM/dd/yy HH:mm:ss]");

    private SparseArray levelNames = new SparseArray();

    private String cachedTimestamp;

    private long timestampSeconds;
    String message = "";

    public LogEntry(String subTag, int androidLogLevel, Throwable throwable) {
        levelNames.put(Log.DEBUG, "D");
        levelNames.put(Log.INFO, "I");
        levelNames.put(Log.ERROR, "E");
        levelNames.put(Log.WARN, "W");
        levelNames.put(Log.VERBOSE, "V");
        message = format(subTag, androidLogLevel, throwable);
    }

    /**
     * The timestamp is cached per second. A new entry starts at 0 seconds, so its first call
     * always formats.
     */
    private String formatTimestamp() {
        long secs = System.currentTimeMillis() / 1000L;

        if (secs != timestampSeconds) {
            synchronized (DATE_FORMAT) {
                cachedTimestamp = DATE_FORMAT.format(new Date());
            }
            timestampSeconds = secs;
        }
        return cachedTimestamp;
    }

    public String format(String message, int androidLogLevel, Throwable throwable) {
        // The stack trace follows a newline, so one entry can span several lines.
        if (throwable != null) {
            message = message + "\n" + Log.getStackTraceString(throwable);
        }
        // A level missing from the map, such as ASSERT, is written as "null".
        return String.format(FORMAT, formatTimestamp(), levelNames.get(androidLogLevel), message);
    }

    public String getMessage() {
        return message;
    }
}
