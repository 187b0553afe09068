/*
 * Runs the application's command send task on a background queue at a fixed interval. Each timeout
 * of the scheduler submits runFetch, which does something only when the application context
 * implements CommandSendConfig. The scheduler is created on the first scheduleCommandsFetch call
 * and reused afterwards.
 */
package com.lanrilor.sdk.context;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lanrilor.bizlib.command.CommandSendConfig;
import com.lanrilor.login.scheduler.HandlerScheduler;

import app.queue.BackgroundTaskQueue;

/**
 * Helper class to fetch commands at a given interval.
 * This class does not initialize the SDK, so use it after initialization of the SDK.
 */
public class CommandsFetchHelper {
    private static final String TAG = "SDKCommandsFetchHelper";
    private Context appContext;
    private HandlerScheduler scheduler;

    private final HandlerScheduler.TimeoutListener fetchTask = new HandlerScheduler.TimeoutListener() {
        @Override
        public void onTimeout() {
            BackgroundTaskQueue.submit(this::runFetch);

        }

        // run() is invoked directly, so the send work executes on the queue's worker thread rather
        // than on a newly started thread.
        private void runFetch() {
            if (appContext instanceof CommandSendConfig) {
                ((CommandSendConfig) appContext).getSendThread().run();
            }
        }
    };

    public CommandsFetchHelper(@NonNull Context context) {
        appContext = context.getApplicationContext();
    }

    public void scheduleCommandsFetch(int timeInMilliseconds){
        // Repeated calls reuse the first scheduler and only restart it with the new interval.
        if (null == scheduler) {
            scheduler = new HandlerScheduler(fetchTask);
        }
        String log = TAG + "Commands fetch will be triggered every " + timeInMilliseconds + " milliseconds";
        scheduler.startImmediate(timeInMilliseconds);
    }

}
