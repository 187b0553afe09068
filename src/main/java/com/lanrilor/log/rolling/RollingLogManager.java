/*
 * A process-wide singleton that collects log lines in an in-memory queue while rolling is on and
 * not timed out. File writing and uploading are handed to tasks run on one background
 * HandlerThread. initialize must run first: log returns early when instance is null, while
 * onLogsSent and isLevelEnabled read instance directly. A persist task is posted with a 60-second
 * delay so entries batch up. Once rolling is off or its duration has passed, the next log call
 * clears the flag, saves it and triggers a send of the stored files.
 */
package com.lanrilor.log.rolling;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import sdk.core.context.model.SdkContext;
import app.queue.TaskFuture;

import com.lanrilor.log.AggregatingLogger;
import com.lanrilor.log.LogFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;

public class RollingLogManager {
    private static final String TAG = "RollingLogs";
    private static final String THREAD_NAME = "rolling_logs_queue";

    /**
     * Used as the delay before a persist task runs, so entries collect for about a minute per
     * batch.
     */
    protected static final int SEND_TIMEOUT_MS = 60000;
    protected static RollingLogManager instance;
    /**
     * Shared with each PersistLogTask, which drains it.
     */
    protected final ConcurrentLinkedQueue<LogEntry> pendingEntries;
    protected Context context;
    /**
     * Kept so that at most one send and one persist task is pending at a time; a new one is
     * scheduled only when the previous one is null or done.
     */
    protected TaskFuture<Boolean> sendTask;
    protected TaskFuture<Boolean> persistTask;

    private Handler handler;

    private RollingLogConfig config = null;

    private HandlerThread workerThread;

    private SdkContext endpoint;

    protected RollingLogManager(Context context) {
        this.context = context;
        pendingEntries = new ConcurrentLinkedQueue<>();
        config = RollingLogConfig.Factory.create(this.context);
        startWorker();
    }

    /**
     * Synchronized on the class, so concurrent callers are serialized.
     */
    public static synchronized void log(String message, int level, Throwable throwable) {
        if (instance == null) {
            Log.w(TAG, "Rolling logs instance is uninitialized ");
            return;
        }
        boolean isTimedOut = instance.isTimedOut();
        // Otherwise every call clears the flag, saves, and calls onLogsSent; a send already
        // pending makes triggerSend a no-op.
        if (instance.config.isStartRolling() && !isTimedOut) {
            instance.enqueue(message, level, throwable);
        } else {
            Log.d(TAG, "Send persisted Rolling logs to server and reset config: logging timeout state " + isTimedOut);
            instance.config.setStartRolling(false);
            instance.config.save();
            onLogsSent();
        }
    }

    /**
     * Creates the singleton on the first call. Later calls keep the existing instance and its
     * first context, and only replace the endpoint.
     */
    public static RollingLogManager initialize(Context context, SdkContext endpoint) {
        if (instance == null) {
            instance = new RollingLogManager(context);
        }
        // Leaves the config unchanged here, because instance.config is already set by the
        // constructor.
        instance.initSettings(instance.config);
        instance.endpoint = endpoint;
        return instance;
    }

    public static boolean isRollingActive() {
        return ((instance != null) && (instance.config != null) && instance.config.isStartRolling());
    }

    public static void onLogsSent() {
        instance.triggerSend();
        // If rolling is still on, the logging window restarts from now by saving the current time.
        if (instance.config.isStartRolling()) {
            instance.config.setStartLoggingTime(System.currentTimeMillis());
            instance.config.save();
            Log.d(TAG, "After sending logs to sever, resetting start time for Rolling logs");
        } else {
            instance.initSettings(instance.config);
            Log.d(TAG, "After sending logs to sever, re-initLoggerSettings for Rolling logs");
        }
    }

    /**
     * True when level is at or above the configured one. With DEBUG (3) configured, INFO (4)
     * passes and VERBOSE (2) does not.
     */
    public static boolean isLevelEnabled(int level) {
        return !(instance.config.getLogLevel() > level);
    }

    /**
     * Replaces and persists the config. Turning rolling off sends the stored logs right away.
     */
    public void applyConfig(RollingLogConfig config) {
        Log.i(TAG, "Rolling logs applying config : started state " + config.isStartRolling());
        this.config = config;
        this.config.save();
        initSettings(this.config);
        if (!instance.config.isStartRolling()) {
            onLogsSent();
        }
    }

    public RollingLogConfig getConfig() {
        return instance.config;
    }

    /**
     * Timed out when the start time is unset (0) or whole elapsed minutes reach the duration. With
     * a 240 duration and a start 239.9 minutes ago, the division gives 239, so it is not timed
     * out.
     */
    public boolean isTimedOut() {
        long startLoggingTime = instance.config.getStartLoggingTime();
        return (startLoggingTime == 0L) || (((System.currentTimeMillis() - startLoggingTime) / 60000L >= instance.config.getLogDuration()));
    }

    /**
     * Assigns the given config only when instance.config is null; otherwise the argument is
     * ignored.
     */
    public void initSettings(RollingLogConfig config) {
        if (config == null) {
            Log.w(TAG, "Rolling logs config is uninitialized ");
            return;
        }
        if (instance.config == null) {
            instance.config = config;
        }
        Log.d(TAG, "Rolling logs initLoggerSettings ");
    }

    public void startWorker() {
        // Creates the thread and handler once; later calls do nothing. getLooper blocks until the
        // started thread has prepared its looper.
        if ((workerThread == null) && (handler == null)) {
            workerThread = new HandlerThread(THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
            if (!workerThread.isAlive())
                workerThread.start();

            handler = new Handler(workerThread.getLooper());
        }
    }

    /**
     * Wraps the runnable in a TaskFuture so callers can check isDone. A delay of 0 posts at once.
     * If posting fails, null is returned, and the next call sees null and schedules again.
     */
    protected synchronized TaskFuture<Boolean> schedule(final Runnable r, long delay) {
        final boolean delayed = delay > 0;

        TaskFuture<Boolean> pendingTask = new TaskFuture<Boolean>(r, true) {
            @Override
            protected void done() {
                super.done();
            }
        };

        boolean success = delayed ? handler.postDelayed(pendingTask, delay) : handler.post(pendingTask);
        return success ? pendingTask : null;
    }

    protected void enqueue(String message, int level, Throwable throwable) {
        LogEntry entry = new LogEntry(message, level, throwable);
        // The entry is added before the task check, so a pending persist task still picks it up.
        pendingEntries.add(entry);
        FutureTask future = this.persistTask;

        // While a persist task is pending, the new entry waits for it instead of scheduling
        // another.
        if (future == null || future.isDone()) {
            instance.startWorker();
            // The task gets the config current at this moment.
            this.persistTask = schedule(new PersistLogTask(pendingEntries, context, config), SEND_TIMEOUT_MS);
        }
    }

    /**
     * Returns false when a send is pending or running, and true otherwise, even if posting failed
     * and sendTask became null.
     */
    public synchronized boolean triggerSend() {
        boolean success;

        FutureTask localTask = this.sendTask;

        if (localTask == null || localTask.isDone()) {
            instance.startWorker();
            this.sendTask = schedule(new RollingLogSender(context, endpoint), 0);
            success = true;
        } else {
            success = false;
        }
        return success;
    }

    public void setEndpoint(SdkContext endpoint) {
        instance.endpoint = endpoint;
    }

    /**
     * Connects AggregatingLogger to this manager. Its filter uses isLevelEnabled, it is enabled
     * only while rolling is active, and it prepends the tag directly to the message with no
     * separator.
     */
    public static class LegacyAppender extends AggregatingLogger<String, Object> {

        public LegacyAppender() {
            super(new LogFilter() {
                @Override
                public boolean shouldLog(int level, @NotNull String tag, @NotNull String message, @Nullable Throwable throwable) {
                    return isLevelEnabled(level);
                }
            });
        }

        @Override
        public void log(int level, @NotNull String tag, @NotNull String message, @Nullable Throwable throwable) {
            RollingLogManager.log(tag + message, level, throwable);
        }

        @Override
        public boolean isEnabled() {
            return isRollingActive();
        }

        @NotNull
        @Override
        public String getName() {
            return "Legacy Rolling Logs Appender";
        }
    }

}
