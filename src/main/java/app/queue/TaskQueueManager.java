/*
 * Process-wide registry of named serial queues. Each queue has its own HandlerThread and
 * TaskQueueWorker, created lazily on first submission. Callers submit or schedule runnables and
 * callables by name. A priority registered before a queue exists sets its thread's priority; later
 * changes apply to the live thread. A reaper on its own thread wakes every minute and quits queues
 * that have been idle for over a minute and have no queued messages, so the next submission
 * recreates them.
 */
package app.queue;

import android.os.Handler;
import android.os.HandlerThread;

import com.lanrilor.util.LanriLorLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class TaskQueueManager implements Thread.UncaughtExceptionHandler, Runnable {
    private static final long IDLE_TIMEOUT_MS = 60000;
    public static final int REAPER_PERIOD_MS = 60000;
    public static final int REAPER_PRIORITY = 1;
    private static final String TAG = TaskQueueManager.class.getSimpleName();
    /**
     * Built during class initialisation, so the reaper thread starts the first time any code uses
     * this class.
     */
    private static TaskQueueManager INSTANCE = new TaskQueueManager();
    private final Handler reaperHandler;
    /**
     * Live workers by queue name; every access happens under this object's lock.
     */
    private final HashMap<Object, TaskQueueWorker> queues = new HashMap<>();
    /**
     * Priorities per name, kept even for queues that do not exist yet; only quitAll clears them.
     */
    private final HashMap<Object, Integer> queuePriorities = new HashMap<>();

    public static TaskQueueManager getInstance() {
        return INSTANCE;
    }

    private TaskQueueManager() {
        HandlerThread reaperHandlerThread = new HandlerThread("QReaper", REAPER_PRIORITY);
        reaperHandlerThread.start();
        this.reaperHandler = new Handler(reaperHandlerThread.getLooper());
        this.reaperHandler.postDelayed(this, REAPER_PERIOD_MS);
    }

    private synchronized TaskQueueWorker getOrCreateQueue(Object queueName, boolean createNew) {
        TaskQueueWorker worker;
        worker = this.queues.get(queueName);
        if (worker == null && createNew) {
            Integer priority = this.queuePriorities.get(queueName);
            if (priority == null) {
                // Names with no registered priority fall back to 1, the same value the reaper
                // thread uses.
                priority = 1;
            }
            HandlerThread thread = new HandlerThread("Q-" + queueName, priority.intValue());
            thread.setUncaughtExceptionHandler(this);
            thread.start();
            // getLooper blocks until the newly started thread has prepared its looper, so the
            // handler is bound to that thread.
            worker = new TaskQueueWorker(new Handler(thread.getLooper()));
            this.queues.put(queueName, worker);
        }
        return worker;
    }

    private boolean isNotQueued(Object queueName, Object key) {
        // createNew is false, so a query never starts a thread; a missing queue counts as not
        // queued.
        TaskQueueWorker worker = getOrCreateQueue(queueName, false);
        return worker == null || worker.isNotQueued(key);
    }

    private boolean removeFromQueue(Object queueName, Object key) {
        // Returns false for an unknown queue, or for a key with no pending future.
        TaskQueueWorker worker = getOrCreateQueue(queueName, false);
        if (worker != null) {
            return worker.removeTask(key);
        }
        return false;
    }

    // Removes the runnable from the queue if it is still pending.
    public synchronized boolean enqueue(Object queueName, Runnable runnable) {
        return removeFromQueue(queueName, runnable);
    }

    // Removes the callable from the queue if it is still pending.
    public synchronized boolean enqueueCallable(Object queueName, Callable callable) {
        return removeFromQueue(queueName, callable);
    }

    public boolean isNotQueued(Object queueName, Runnable runnable) {
        return isNotQueued(queueName, (Object) runnable);
    }

    public boolean isNotQueued(Object queueName, Callable callable) {
        return isNotQueued(queueName, (Object) callable);
    }

    public TaskFuture<Boolean> submitRunnable(Object queueName, Runnable runnable) {
        // -1 is not positive, so the worker posts the task without delay.
        return scheduleRunnable(queueName, runnable, -1);
    }

    public <T> TaskFuture<T> submitCallable(Object queueName, Callable<T> callable) {
        return scheduleCallable(queueName, callable, -1);
    }

    public synchronized TaskFuture<Boolean> scheduleRunnable(Object queueName, Runnable runnable, long delayInMilliseconds) {
        return getOrCreateQueue(queueName, true).submitRunnable(runnable, delayInMilliseconds);
    }

    public synchronized <T> TaskFuture<T> scheduleCallable(Object queueName, Callable<T> callable, long delayInMilliseconds) {
        return getOrCreateQueue(queueName, true).submitCallable(callable, delayInMilliseconds);
    }

    /**
     * With sendImmediate true, the worker quits only if it has no queued messages; with false it
     * quits at once. The entry is removed only when the looper actually quit, so a refused quit
     * leaves the queue in use.
     */
    public synchronized TaskQueueManager quit(Object queueName, boolean sendImmediate) {
        TaskQueueWorker queue = this.queues.get(queueName);
        if (queue != null && queue.quit(sendImmediate)) {
            this.queues.remove(queueName);
        }
        return this;
    }

    /**
     * Quits every looper unconditionally, which drops its queued messages, and forgets all
     * priorities, so queues created later start at the default.
     */
    public synchronized void quitAll() {
        Iterator<Map.Entry<Object, TaskQueueWorker>> iter = this.queues.entrySet().iterator();
        while (iter.hasNext()) {
            iter.next().getValue().quit(false);
            iter.remove();
        }
        this.queuePriorities.clear();
    }

    /**
     * The priority is stored even before the queue exists, so getOrCreateQueue can use it; if the
     * thread already exists, it is updated directly.
     */
    public synchronized TaskQueueManager setPriority(Object queueName, int priority) {
        this.queuePriorities.put(queueName, Integer.valueOf(priority));
        TaskQueueWorker queue = getOrCreateQueue(queueName, false);
        if (queue != null) {
            queue.setPriority(priority);
        }
        return this;
    }

    // Periodically quits queues that have been idle longer than the timeout.
    @Override
    public synchronized void run() {
        // Loops over a copy of the keys, because entries are removed inside the loop.
        Set<Object> snapshot = new HashSet<>(this.queues.keySet());
        long now = System.currentTimeMillis();
        for (Object key : snapshot) {
            TaskQueueWorker queue = this.queues.get(key);
            // lastActivity changes only on submission. Example: a queue last used at t=0 and
            // checked at t=120000 ms has 120000 > 60000, so it is quit if nothing is queued; a
            // queue used at t=30000 survives that pass.
            if (queue != null && now - queue.lastActivity > IDLE_TIMEOUT_MS) {
                if (queue.quit(true)) {
                    this.queues.remove(key);
                }
            }
        }
        // Reposts itself each time, so the sweep repeats on the reaper thread every minute.
        this.reaperHandler.postDelayed(this, REAPER_PERIOD_MS);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Logs the exception together with the thread's name, which has the form Q- plus the queue
        // name.
        LanriLorLog.error(TAG, "uncaught exception in task queue " + thread.getName(), ex);
    }
}
