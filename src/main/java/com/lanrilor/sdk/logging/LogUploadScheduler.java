/*
 * Schedules a one-shot upload of the application logs after a period given in seconds. Each
 * schedule call stores the context and period, makes sure LogFileWriter has an instance, reopens
 * the timed log file at the requested level and arms a fresh Timer whose task asks SDKManager to
 * upload. All state is static, so getInstance must run before schedule, which builds its tasks
 * from that instance.
 */
package com.lanrilor.sdk.logging;

import android.content.Context;
import android.util.Log;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the class that uploads the application logs after an expiration of the user-defined time period for the timedLogging
 */
@Deprecated
public class LogUploadScheduler {

    private static LogUploadScheduler instance;
    private static long periodSeconds;
    private static final int MILLIS_PER_SECOND = 1000;
    private static Timer timer;
    private static TimerTask uploadTask;
    private static Context context;
    private static boolean scheduled = false;

    private LogUploadScheduler() {
    }

    public static LogUploadScheduler getInstance(Context appContext, int timedLoggingPeriod, int requestedLevel) {
        context = appContext;

        if (instance == null) {
            instance = new LogUploadScheduler();
        }

        schedule(appContext, timedLoggingPeriod, requestedLevel);

        return instance;
    }

    public static void schedule(Context appContext, int timedLoggingPeriod, int requestedLevel) {
        context = appContext;
        periodSeconds = timedLoggingPeriod;

        LogFileWriter.getInstance(appContext);

        // A previous timer is cancelled so only the newest period counts.
        if (scheduled && timer != null) {
            // Cancel timer by now; we'll reschedule it.
            timer.cancel();

            if (!uploadTask.cancel()) {
                // Start a new upload task by setting the new level.
                uploadTask = instance.new UploadTask();
                LogFileWriter.openTimedLogFile(requestedLevel);
            }
        }

        timer = new Timer();

        uploadTask = instance.new UploadTask();

        LogFileWriter.openTimedLogFile(requestedLevel);
        // The delay becomes milliseconds; for example a period of 30 gives 30000. Because
        // periodSeconds is a long, the product is computed as a long.
        timer.schedule(uploadTask, periodSeconds * MILLIS_PER_SECOND);

        scheduled = true;
    }

    private class UploadTask extends TimerTask {
        @Override
        public void run() {
            Log.i("LanriLorSDK", "LogPeriod timeout has expired. Uploading the captured logs now");
            try {
                // Runs on the Timer thread; an SDK exception is logged, not rethrown.
                SDKManager.init(context.getApplicationContext()).uploadApplicationLogs();
            } catch (LanriLorSDKException e) {
                Log.e("LanriLorSDK", "Error:", e);
            }
        }
    }
}
