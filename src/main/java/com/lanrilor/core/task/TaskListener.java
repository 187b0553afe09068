/*
 * Receives each named task's result from TaskQueue, keyed by the task's name.
 */
package com.lanrilor.core.task;

public interface TaskListener {
    void onTaskResult(String actionName, TaskResult taskResult);
}
