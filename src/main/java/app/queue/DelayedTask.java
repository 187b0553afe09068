/*
 * Debounces repeated start calls. start schedules this object on the DelayedTaskScheduler queue
 * after a backoff delay. When that delay fires, run submits call to the task's own named queue,
 * and the result or the exception then reaches onResult. A start made while a scheduled run is
 * still waiting only replaces the parameters, so a burst of calls collapses into one run with the
 * latest values. Progress updates are posted to the main looper.
 */
package app.queue;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;

public abstract class DelayedTask<Params, Progress, Result> implements Runnable, Callable<Result> {
    private static final int BACKOFF_WINDOW_MS = 500;
    public static final int INITIAL_DELAY_MS = 150;
    public static final int MAX_DELAY_MS = 2500;
    public static final String SCHEDULER_NAME = "DelayedTaskScheduler";
    private static final String TAG = "DelayedTask";
    private int currentDelay;
    private long lastRunTime;
    private final String queueName;
    private Params[] params;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int minDelay = INITIAL_DELAY_MS;
    private int maxDelay = MAX_DELAY_MS;
    private TaskFuture scheduledTask = null;
    private TaskFuture<Result> resultTask = null;

    protected abstract Result doInBackground(Params... paramsArr) throws Exception;

    public DelayedTask(@NonNull String queueName) {
        this.queueName = queueName;
    }

    public DelayedTask(@NonNull String queueName, int minDelay, int maxDelay) {
        this.queueName = queueName;
        this.minDelay = minDelay;
        this.maxDelay = maxDelay;
    }

    protected void onResult(Result result, Exception e) {
    }

    protected void onProgressUpdate(Progress... progress) {
    }

    protected void publishProgress(Progress... progress) {
        this.handler.post(() -> dispatchProgress(progress));
    }

    private void dispatchProgress(Progress[] progress) {
        onProgressUpdate(progress);
    }

    // Doubles the delay for calls that come in quick succession, up to maxDelay.
    private void updateBackoff() {
        long now = System.currentTimeMillis();
        // With the defaults: the first start gets 150 ms; starts within 500 ms of each other give
        // 300, 600, 1200 and 2400 ms, then 4800 is capped to 2500. A gap over 500 ms resets to
        // minDelay. A minDelay of zero stays zero, because doubling zero stays zero.
        if (now - this.lastRunTime <= BACKOFF_WINDOW_MS) {
            this.currentDelay *= 2;
            if (this.currentDelay >= this.maxDelay) {
                this.currentDelay = this.maxDelay;
            }
        } else {
            this.currentDelay = this.minDelay;
        }
        this.lastRunTime = now;
    }

    public synchronized boolean start(Params... params) {
        boolean didSchedule;
        this.params = params;
        didSchedule = false;
        updateBackoff();
        // While a run is scheduled and not done, its delay is kept and start returns false; only
        // params changes. scheduledTask completes once run has handed work to the queue, so a
        // start made while doInBackground is still running schedules another run.
        if (this.scheduledTask == null || this.scheduledTask.isDone()) {
            this.scheduledTask = TaskQueueManager.getInstance().scheduleRunnable(SCHEDULER_NAME, this, (long) this.currentDelay);
            didSchedule = true;
        }
        return didSchedule;
    }

    @Override
    public final synchronized Result call() throws Exception {
        // params is null only if start was never called or was given null; it is read under the
        // same lock that start uses to write it.
        return this.params == null ? doInBackground() : doInBackground(this.params);
    }

    public synchronized long getLastRunTime() {
        return this.lastRunTime;
    }

    @Override
    public final synchronized void run() {
        // Submits this object as a Callable to its own queue. The listener passes a success to
        // onResult with a null error, and a failure with a null result.
        this.resultTask = TaskQueueManager.getInstance().submitCallable(this.queueName, this).addListener(new TaskCallback<Result>() {
            @Override
            public void onFailure(Exception error) {
                DelayedTask.this.onResult(null, error);
            }

            @Override
            public void onSuccess(Result data) {
                DelayedTask.this.onResult(data, null);
            }
        });
    }

    /**
     * Cancels both stages with interruption: the delayed run if it is still waiting, and the
     * background call if it has been submitted.
     */
    public synchronized void cancel() {
        if (this.scheduledTask != null && !this.scheduledTask.isCancelled() && !this.scheduledTask.isDone()) {
            this.scheduledTask.cancel(true);
        }
        if (this.resultTask != null && !this.resultTask.isCancelled() && !this.resultTask.isDone()) {
            this.resultTask.cancel(true);
        }
    }
}
