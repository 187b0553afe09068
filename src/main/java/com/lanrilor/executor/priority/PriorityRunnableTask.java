package com.lanrilor.executor.priority;

/**
 * A task run by a priority executor; the priority it is created with orders it against other
 * queued tasks.
 */
public abstract class PriorityRunnableTask implements Runnable {

    public enum EnumPriorityRunnable {
        LOWEST
    }

    private final EnumPriorityRunnable priority;

    protected PriorityRunnableTask(EnumPriorityRunnable priority) {
        this.priority = priority;
    }

    public EnumPriorityRunnable getPriority() {
        return priority;
    }
}
