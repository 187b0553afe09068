/*
 * Callback that receives a task's name and result when it completes.
 */
package com.lanrilor.login;

import com.lanrilor.core.task.TaskResult;

public interface LoginTaskListener
{
    void onTaskComplete(String taskName, TaskResult taskResult);
}
