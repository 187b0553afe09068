package com.lanrilor.sdk.appmonitor;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class that schedules tasks but ensures they are only run once after a period
 * of time has passed since no more tasks were scheduled.
 *
 * Note: Not synchronized (please use it in a single thread).
 */
class Debouncer {
    static final int DELAY_MS = 500;

    private final Timer timer;
    private final Runnable callback;
    private DelayTask pendingTask;

    Debouncer(Timer timer, Runnable callback) {
        this.timer = timer;
        this.callback = callback;
        pendingTask = new DelayTask();
    }

    void schedule() {
        // The previous task is cancelled before a new one is queued, so only the last call within
        // DELAY_MS reaches the callback.
        pendingTask.cancel();
        pendingTask = new DelayTask();
        timer.schedule(pendingTask, DELAY_MS);
    }

    private class DelayTask extends TimerTask {
        /**
         * Also checked in run, because a task the timer has already started cannot be stopped by
         * TimerTask.cancel alone.
         */
        private boolean cancelled;

        @Override
        public boolean cancel() {
            cancelled = true;
            return super.cancel();
        }

        @Override
        public void run() {
            // A task cancelled after it was dequeued still returns without calling back.
            if (!cancelled) {
                callback.run();
            }
        }
    }
}
