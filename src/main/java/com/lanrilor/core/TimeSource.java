/*
 * Singleton that reads wall-clock time in epoch milliseconds via System.currentTimeMillis.
 */
package com.lanrilor.core;

public class TimeSource {
    public static final TimeSource INSTANCE = new TimeSource();

    private TimeSource() {
    }

    public long currentMillis() {
        return System.currentTimeMillis();
    }
}
