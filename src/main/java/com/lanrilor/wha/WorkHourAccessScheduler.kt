package com.lanrilor.wha

import app.queue.DefaultTaskQueue
import app.queue.SuccessListener
import app.queue.TaskFuture
import app.queue.TaskQueueManager

/**
 * A scheduler to launch a
 * Background task.
 */
class WorkHourAccessScheduler {
    /**
     * Calls TaskQueueManager to enqueue the
     * cancellable task
     *
     *
     * @param taskQueueKey key to look for in the task queue
     */
    fun cancelCheck(taskQueueKey: String) {
        // TaskQueueManager.enqueue removes the given task from the named queue if it is still
        // pending; it queues nothing.
        TaskQueueManager.getInstance()
            .enqueue(taskQueueKey, WorkHourAccessTask())
    }

    /**
     * Submit a task to the queue and schedule next task
     * when the current one is completed
     */
    fun scheduleCheck() {
        // Runs one evaluation now; the next run is scheduled only after this one succeeds.
        val future: TaskFuture<Boolean> = DefaultTaskQueue.submit(WorkHourAccessTask())
        future.addSuccessListener(object : SuccessListener<Boolean?> {
            override fun onSuccess(workHoursQueued: Boolean?) {
                // A cancelled future stops the chain, and a failed run never reaches here, so
                // either ends the recurring checks.
                if (!future.isCancelled()) {
                    // Repeats every 60 * 1000 ms, one minute after each success.
                    DefaultTaskQueue.schedule(
                        Runnable { this@WorkHourAccessScheduler.scheduleCheck() },
                        60 * 1000L
                    )
                }
            }
        })
    }
}
