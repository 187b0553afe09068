/*
 * A lazily created, process-wide singleton that maps tags to Stopwatch instances. Each method that
 * touches the map is synchronized on the manager.
 */
package app.timer;

import android.text.TextUtils;

import com.lanrilor.util.LanriLorLog;

import java.util.HashMap;
import java.util.Map;

public final class TimerManager {

    private static final String TAG = "AWTimerManager";
    private static TimerManager instance;
    Map<String, Stopwatch> timers = new HashMap<>();


    private TimerManager() {

    }

    public static synchronized TimerManager getInstance() {
        if (instance == null) {
            instance = new TimerManager();
        }
        return instance;
    }

    public synchronized Stopwatch getTimer(String tag) {
        // Returns null when no timer is registered under the tag.
        return timers.containsKey(tag) ? timers.get(tag) : null;
    }

    public synchronized Stopwatch createTimer(String tag) {
        // A null or empty tag is rejected by returning null.
        if (TextUtils.isEmpty(tag)) {
            return null;
        }

        // An existing tag is not reused: a new stopwatch replaces the old one after a warning is
        // logged.
        if (timers.containsKey(tag)) {
            LanriLorLog.warn(TAG, "Timer " + tag + "already exists, reset it");
        }
        Stopwatch stopWatch = new Stopwatch();
        timers.put(tag, stopWatch);
        return stopWatch;
    }
}
