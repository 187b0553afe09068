/*
 * Runs tasks either one at a time from a deque of at most 16 on a single worker thread, or
 * concurrently on a cached thread pool. startIfIdle begins the serial chain, and each finished
 * task then polls and submits the next one. currentTask goes back to null when the deque is found
 * empty, so a later startIfIdle can restart the chain.
 */
package com.lanrilor.core.task;

import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import java.lang.ref.SoftReference;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

public class TaskQueue {
    private Task currentTask;
    private final Object lock = new Object();
    private SoftReference<TaskListener> listener;
    private ExecutorService parallelExecutor = Executors.newCachedThreadPool();
    private BlockingDeque<Task> queue = new LinkedBlockingDeque(16);
    private ExecutorService serialExecutor = Executors.newSingleThreadExecutor();

    /**
     * Tasks with a non-empty name report to the listener before their own onComplete runs, so the
     * listener sees the result first.
     */
    private void runTask(Task task) {
        TaskResult result = task.execute();
        String name = task.getName();
        if (!TextUtils.isEmpty(name)) {
            notifyListener(name, result);
        }
        task.onComplete(result);
    }

    private void runTaskOnWorker(Task task) {
        runTask(task);
    }

    private void runCurrentTask() {
        try {
            runTask(this.currentTask);
        } finally {
            dispatchNext();
        }
    }

    /**
     * Synchronized together with startIfIdle, so its null check and the reassignment here cannot
     * interleave across threads.
     */
    private synchronized void dispatchNext() {
        Task poll = this.queue.poll();
        this.currentTask = poll;
        if (poll != null) {
            this.serialExecutor.submit(new Runnable() {
                public final void run() {
                    TaskQueue.this.runCurrentTask();
                }
            });
        }
    }

    /**
     * Only queues; nothing runs until offerTask or startIfIdle dispatches.
     */
    public void addTaskFirst(Task task) {
        if (task != null) {
            this.queue.addFirst(task);
        }
    }

    public void addTaskLast(Task task) {
        if (task != null) {
            this.queue.add(task);
        }
    }

    public void offerTask(Task task) {
        // offer returns false and drops the task when the deque is full, and throws on a null
        // task.
        this.queue.offer(task);
        startIfIdle();
    }

    public void submitTask(Task task) {
        this.parallelExecutor.submit(new Runnable() {
            public final void run() {
                TaskQueue.this.runTaskOnWorker(task);
            }
        });
    }

    @VisibleForTesting
    public Task peekFirstTask() {
        return this.queue.peekFirst();
    }

    @VisibleForTesting
    public Task peekLastTask() {
        return this.queue.peekLast();
    }

    public void moveTaskToTail(Task task) {
        if (task != null) {
            this.queue.remove(task);
            this.queue.add(task);
        }
    }

    public void moveTaskToHead(Task task) {
        if (task != null) {
            this.queue.remove(task);
            this.queue.addFirst(task);
        }
    }

    public void notifyListener(String actionName, TaskResult taskResult) {
        // The lock serializes callbacks coming from serial and pooled threads; a listener the
        // garbage collector has reclaimed is skipped.
        synchronized (this.lock) {
            SoftReference<TaskListener> ref = this.listener;
            TaskListener current = ref != null ? ref.get() : null;
            if (current != null) {
                current.onTaskResult(actionName, taskResult);
            }
        }
    }

    public void clearListener(TaskListener taskListener) {
        if (this.listener != null) {
            this.listener.clear();
        }
    }

    public void setListener(TaskListener listener) {
        this.listener = new SoftReference<>(listener);
    }

    /**
     * Check and dispatch run under the queue's monitor, so callers on different threads do not race
     * here.
     */
    public synchronized void startIfIdle() {
        if (this.currentTask == null) {
            dispatchNext();
        }
    }
}
