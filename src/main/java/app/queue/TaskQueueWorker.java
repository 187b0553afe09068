/*
 * Wraps one queue thread's Handler. Each submission becomes a TaskFuture message, tagged as
 * immediate or delayed. A map from the submitted runnable or callable to its future tracks what is
 * still pending, and each future drops its own entry in done. Lookups and removal use that map,
 * while quit checks the handler for messages with either tag.
 */
package app.queue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

class TaskQueueWorker {
    /**
     * These what codes let quit ask the handler whether immediate or delayed work is still queued.
     */
    private static final int MSG_DELAYED = 2;
    private static final int MSG_RUN = 1;
    private static final String TAG = "t";
    /**
     * Set on every submission; the manager's reaper compares it with the current time to find idle
     * queues.
     */
    long lastActivity = System.currentTimeMillis();
    private Handler handler;
    /**
     * Keyed by the submitted object, so submitting the same object again replaces the earlier
     * future in the map, while both messages stay posted.
     */
    private final ConcurrentHashMap<Object, TaskFuture<?>> pendingTasks = new ConcurrentHashMap<>();

    TaskQueueWorker(Handler handler) {
        this.handler = handler;
    }

    private boolean sendDelayed(Runnable runnable, long timeInMilliseconds) {
        // Message.obtain with a Runnable makes the future the message's callback, so the looper
        // runs it directly.
        Message msg = Message.obtain(this.handler, runnable);
        msg.what = MSG_DELAYED;
        return this.handler.sendMessageDelayed(msg, timeInMilliseconds);
    }

    private boolean sendImmediate(Runnable runnable) {
        Message msg = Message.obtain(this.handler, runnable);
        msg.what = MSG_RUN;
        return this.handler.sendMessageDelayed(msg, 0);
    }

    /**
     * removeCallbacks drops any message still queued for this future; the future is then cancelled
     * without interruption.
     */
    boolean removeTask(Object key) {
        TaskFuture<?> task = this.pendingTasks.remove(key);
        if (task == null) {
            return false;
        }
        this.handler.removeCallbacks(task);
        task.cancel(false);
        return true;
    }

    boolean isNotQueued(Object key) {
        return !this.pendingTasks.containsKey(key);
    }

    synchronized TaskFuture<Boolean> submitRunnable(final Runnable runnable, long delayInMilliseconds) {
        TaskFuture<Boolean> future;
        this.lastActivity = System.currentTimeMillis();
        // Zero or negative delays, including the manager's -1, are posted immediately with the
        // MSG_RUN tag.
        boolean delayed = delayInMilliseconds > 0;
        // The runnable is wrapped together with true, matching the Boolean future type.
        future = new TaskFuture<Boolean>(runnable, true) {
            @Override
            protected void done() {
                TaskQueueWorker.this.pendingTasks.remove(runnable);
                super.done();
            }
        };
        this.pendingTasks.put(runnable, future);
        // If the handler refuses the message, for example because its looper is quitting, null is
        // returned and the map entry stays in place.
        if (!(delayed ? sendDelayed(future, delayInMilliseconds) : sendImmediate(future))) {
            future = null;
        }
        return future;
    }

    synchronized <T> TaskFuture<T> submitCallable(final Callable<T> callable, long delayInMilliseconds) {
        TaskFuture<T> future;
        this.lastActivity = System.currentTimeMillis();
        boolean delayed = delayInMilliseconds > 0;
        future = new TaskFuture<T>(callable) {
            @Override
            protected void done() {
                TaskQueueWorker.this.pendingTasks.remove(callable);
                super.done();
            }
        };
        this.pendingTasks.put(callable, future);
        if (!(delayed ? sendDelayed(future, delayInMilliseconds) : sendImmediate(future))) {
            future = null;
        }
        return future;
    }

    // Quits the looper; when orDelayedMessages is set, only if no messages are pending.
    synchronized boolean quit(boolean orDelayedMessages) {
        boolean didQuit;
        didQuit = false;
        // The main looper is never quit, so a worker built on it always returns false.
        if (this.handler.getLooper() != Looper.getMainLooper()) {
            boolean hasPostMessages = this.handler.hasMessages(MSG_RUN);
            boolean hasPostDelayMessages = this.handler.hasMessages(MSG_DELAYED);
            // Example: with orDelayedMessages true and one delayed message queued, the looper
            // keeps running and false is returned; with it false, the looper quits regardless.
            if (!orDelayedMessages || (!hasPostMessages && !hasPostDelayMessages)) {
                this.handler.getLooper().quit();
                didQuit = true;
            }
        }
        return didQuit;
    }

    void setPriority(int priority) {
        // The looper's thread is cast to HandlerThread to get the thread id that
        // Process.setThreadPriority needs.
        HandlerThread thread = (HandlerThread) this.handler.getLooper().getThread();
        if (thread.getPriority() != priority) {
            android.os.Process.setThreadPriority(thread.getThreadId(), priority);
        }
    }
}
