/*
 * Runs submitted runnables one after another on a delegate executor. execute wraps each runnable
 * and adds it to the deque. Each wrapper pulls the next task when it finishes, so at most one task
 * at a time is handed to the delegate. activeTask is read and written only under the lock, and it
 * tells whether a chain of tasks is already running.
 */
package app.async;

import android.annotation.SuppressLint;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint({"NewApi"})
public class SerialExecutor implements Executor {
    private Runnable activeTask;
    private final Executor executor;
    private final ReentrantLock lock = new ReentrantLock();
    protected final Deque<Runnable> tasks = new ArrayDeque();

    public SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable r) {
        this.lock.lock();
        try {
            this.tasks.offer(() -> runAndScheduleNext(r));
            // A new chain starts only when nothing is running; otherwise the running wrapper
            // reaches this task in turn.
            if (this.activeTask == null) {
                scheduleNext();
            }
        } finally {
            this.lock.unlock();
        }
    }

    // scheduleNext sits in a finally block, so a task that throws still passes control to the next
    // queued task.
    private void runAndScheduleNext(Runnable task) {
        try {
            task.run();
        } finally {
            scheduleNext();
        }
    }

    protected void scheduleNext() {
        this.lock.lock();
        try {
            this.activeTask = this.tasks.poll();
            if (this.activeTask != null) {
                this.executor.execute(this.activeTask);
            }
        } finally {
            this.lock.unlock();
        }
    }

    public List<Runnable> cancelAll() {
        this.lock.lock();
        try {
            // Returns copies of the queued wrappers, not the original runnables, and empties the
            // deque; any running task carries on.
            return new ArrayList(this.tasks);
        } finally {
            this.tasks.clear();
            this.lock.unlock();
        }
    }
}
