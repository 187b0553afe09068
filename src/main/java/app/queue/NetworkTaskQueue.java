/*
 * Static facade over the TaskQueueManager queue named NetworkQueue, with background thread
 * priority registered when the class loads. The submit and schedule methods return the manager's
 * TaskFuture typed as a plain Future.
 */
package app.queue;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class NetworkTaskQueue {
    private static final String QUEUE_NAME = "NetworkQueue";

    static {
        TaskQueueManager.getInstance().setPriority(QUEUE_NAME, android.os.Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * Removes rather than adds: returns true only if the runnable was still pending in this queue,
     * in which case it is cancelled.
     */
    public static boolean enqueue(Runnable runnable) {
        return TaskQueueManager.getInstance().enqueue(QUEUE_NAME, runnable);
    }

    public static boolean enqueueCallable(Callable callable) {
        return TaskQueueManager.getInstance().enqueueCallable(QUEUE_NAME, callable);
    }

    public static Future<?> submit(Runnable runnable) {
        return TaskQueueManager.getInstance().submitRunnable(QUEUE_NAME, runnable);
    }

    public static <T> Future<T> submitCallable(Callable<T> callable) {
        return TaskQueueManager.getInstance().submitCallable(QUEUE_NAME, callable);
    }

    /**
     * The returned future is null when the queue's handler refuses the message.
     */
    public static Future<?> schedule(Runnable runnable, long timeInMilliseconds) {
        return TaskQueueManager.getInstance().scheduleRunnable(QUEUE_NAME, runnable, timeInMilliseconds);
    }

    public static <T> Future<T> scheduleCallable(Callable<T> callable, long timeInMilliseconds) {
        return TaskQueueManager.getInstance().scheduleCallable(QUEUE_NAME, callable, timeInMilliseconds);
    }
}
