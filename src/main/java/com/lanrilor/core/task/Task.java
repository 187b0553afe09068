/*
 * A named unit of work whose execute runs off the main thread and returns a TaskResult.
 */
package com.lanrilor.core.task;

import androidx.annotation.WorkerThread;

public interface Task {
    String getName();

    void onComplete(TaskResult taskResult);

    @WorkerThread
    TaskResult execute();
}
