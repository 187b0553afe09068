package com.lanrilor.sdk.context;

import com.lanrilor.core.task.TaskResult;
import com.lanrilor.sdk.configuration.ManagedSettings;

/**
 * Callback interface used by async processes for passing
 * results.
 */
public interface TaskCallback
{
    void onTaskResult(TaskResult result);

    void onConfiguration(ManagedSettings managedSettings);
}
