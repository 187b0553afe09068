/*
 * Keeps one static AppsMonitor: init builds it once from a ProcessLister over the given Context
 * and Handler, get returns it, and reset clears it so init may run again; calling get before init,
 * or init twice, throws IllegalStateException.
 */
package com.lanrilor.sdk.appmonitor;

import android.content.Context;
import android.os.Handler;

/**
 * A class to manage AppsMonitor instances.
 */

public class AppsMonitorManager {
    private static AppsMonitor instance = null;

    private AppsMonitorManager() {}

    static void reset() { instance = null; }

    public static AppsMonitor get() {
        AppsMonitor result = instance;

        if (result == null)
            throw new IllegalStateException("Apps Monitor has not been initialized.");

        return result;
    }

    public static void init(Context context, Handler handler) {
        if (instance != null)
            throw new IllegalStateException("Apps Monitor has already been initialized.");

        instance = new AppsMonitorImpl(new ProcessLister(context), handler);
    }
}
