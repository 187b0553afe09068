/*
 * Filters events by severity, queues them in memory and runs file work on the background task
 * queue: PersistTask appends queued events to the log file, SendTask uploads the file, and a
 * lambda deletes it. The queue, the threshold and the futures are static, so all instances share
 * them. Each kind of task is started only when the previous task of that kind is absent or
 * finished.
 */
package com.lanrilor.log.eventreporting;

import com.lanrilor.util.NetworkEventListener;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;

import app.queue.BackgroundTaskQueue;
import app.queue.TaskFuture;

class EventLogDelegate implements NetworkEventListener {
    private final static String TAG = "EventLogger";
    private LogConfig config;
    private LogSendMessageData dataSource;
    static TaskFuture<Boolean> persistFuture;
    static TaskFuture<Boolean> sendFuture;
    static TaskFuture<Boolean> clearFuture;
    static Queue<LogEvent> pendingEvents = new ConcurrentLinkedQueue<>();
    /**
     * Starts at Information; log keeps an event only when its level is at or below this value, and
     * setSeverity ignores null.
     */
    static int logLevel = EventSeverity.Information.getLevel();


    public EventLogDelegate(LogConfig config, LogSendMessageData dataSource) {
        this.config = config;
        this.dataSource = dataSource;
    }

    private void deleteLogFile() {
        File file = config.getStorage();
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    @Override
    public void log(LogEvent event) {
        if (event != null && event.getLogLevel() <= logLevel) {
            pendingEvents.add(event);
            // Reading the field once keeps the null check and the isDone check on the same future.
            FutureTask<Boolean> future = persistFuture;
            if (future == null || future.isDone()) {
                persistFuture = BackgroundTaskQueue.submit(new PersistTask(config, pendingEvents));
            }
        }
    }

    @Override
    public void setSeverity(EventSeverity severity) {
        if (severity != null) {
            logLevel = severity.getLevel();
        }
    }

    @Override
    public void flush() {
        FutureTask<Boolean> future = sendFuture;
        if (future == null || future.isDone()) {
            sendFuture = BackgroundTaskQueue.submit(new SendTask(config, dataSource));
        }
    }

    @Override
    public void clear() {
        // Events that were never written are dropped at once; the file itself is removed later on
        // the background queue.
        pendingEvents.clear();
        FutureTask<Boolean> future = clearFuture;
        if (future == null || future.isDone()) {
            clearFuture = BackgroundTaskQueue.submit(() -> deleteLogFile());
        }

    }


}
