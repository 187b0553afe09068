/*
 * Base class for three-stage tasks. execute stores the arguments and submits this object as a
 * Callable to its named queue. Then call, on the queue thread, runs onPreExecute on the handler's
 * thread, waits for it, runs doInBackground, and posts onPostExecute back to the handler.
 * Arguments go through a FIFO queue, so repeated execute calls are matched to call invocations in
 * submission order.
 */
package app.queue;

import android.os.Handler;
import android.os.Looper;

import com.lanrilor.util.LanriLorLog;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public abstract class QueueTask<Params, Progress, Result> implements Callable<Result> {
    /**
     * Marker for a null argument array, needed because ConcurrentLinkedQueue rejects null
     * elements.
     */
    private static final Object[] EMPTY_PARAMS = new Object[0];
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final String TAG = "j";
    private final Handler handler;
    private ConcurrentLinkedQueue<Params[]> pendingParams = new ConcurrentLinkedQueue<>();
    private final String queueName;

    protected abstract Result doInBackground(Params... paramsArr);

    public QueueTask(String queueName) {
        this(queueName, HANDLER);
    }

    public QueueTask(String queueName, Handler handler) {
        this.queueName = queueName;
        this.handler = handler;
    }

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... progress) {
    }

    protected TaskFuture<Boolean> submitRunnable(Runnable runnable) {
        return TaskQueueManager.getInstance().submitRunnable(this.queueName, runnable);
    }

    protected <T> TaskFuture<T> submitCallable(Callable<T> callable) {
        return TaskQueueManager.getInstance().submitCallable(this.queueName, callable);
    }

    protected boolean post(Runnable runnable) {
        return this.handler.post(runnable);
    }

    protected final void publishProgress(Progress... progress) {
        post(() -> dispatchProgress(progress));
    }

    private void dispatchProgress(Progress[] progress) {
        onProgressUpdate(progress);
    }

    @Override
    public Result call() {
        Result result = null;
        // The EMPTY_PARAMS marker is turned back into the null that was passed to execute.
        Params[] params = this.pendingParams.poll();
        if (params == EMPTY_PARAMS) {
            params = null;
        }
        // The latch holds the queue thread until onPreExecute has finished on the handler thread.
        // It is counted down in a finally block, so an onPreExecute that throws still releases it.
        CountDownLatch preExecuteLatch = new CountDownLatch(1);
        post(() -> runPreExecute(preExecuteLatch));
        try {
            preExecuteLatch.await();
            result = doInBackground(params);
            Result postResult = result;
            post(() -> dispatchPostExecute(postResult));
        } catch (InterruptedException e) {
            LanriLorLog.info(TAG, "not executing onPostExecute due to thread interrupt");
        }
        return result;
    }

    public TaskFuture<Result> execute(Params... params) {
        this.pendingParams.add(params == null ? (Params[]) EMPTY_PARAMS : params);
        // The future is null if the worker could not post the message.
        return TaskQueueManager.getInstance().submitCallable(this.queueName, this);
    }

    private void runPreExecute(CountDownLatch latch) {
        try {
            onPreExecute();
        } finally {
            latch.countDown();
        }
    }

    private void dispatchPostExecute(Result result) {
        onPostExecute(result);
    }

    // Returns true if this task is not pending in its queue.
    protected boolean cancelTask() {
        // This only checks the worker's pending map and leaves any queued run in place; a queue
        // that was never created counts as not pending.
        return TaskQueueManager.getInstance().isNotQueued(this.queueName, this);
    }
}
