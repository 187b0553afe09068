/*
 * Runs a subclass's background work on an executor, with callbacks posted to a Handler that
 * defaults to the main looper. Each execute variant queues one parameter array and submits the
 * instance itself as a Callable. call then polls the oldest array, has onPreExecute run on the
 * handler and waits for it, runs doInBackground, and posts onPostExecute. The latest Future is
 * kept for the result, cancel and status methods.
 */
package app.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

public abstract class BaseAsyncTask<S, T> implements Callable<T> {
    private static final Object[] EMPTY_PARAMS = new Object[0];
    private static final String TAG = "h";
    protected final Handler handler;
    private Future<T> task;
    /**
     * Each submission adds one array and each call polls one, so repeated submissions of one
     * instance take their arrays in insertion order.
     */
    private ConcurrentLinkedQueue<S[]> pendingParams = new ConcurrentLinkedQueue<>();
    public static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicLong threadCounter = new AtomicLong();

        @Override
        public Thread newThread(Runnable r) {
            // For example, the third thread this factory makes is named BaseAsyncTask-3.
            return new Thread(r, BaseAsyncTask.class.getSimpleName() + "-" + this.threadCounter.incrementAndGet());
        }
    };
    public static final ExecutorService DEFAULT_EXECUTOR = Executors.newCachedThreadPool(THREAD_FACTORY);

    protected abstract T doInBackground(S... sArr);

    public BaseAsyncTask() {
        this.handler = new Handler(Looper.getMainLooper());
    }

    public BaseAsyncTask(Handler handler) {
        this.handler = handler;
    }

    public Future<T> executeOnDefault() {
        return executeOn(DEFAULT_EXECUTOR);
    }

    protected void onPreExecute() {
    }

    protected void onPostExecute(T result) {
    }

    protected void onCancelled() {
    }

    @Override
    public final T call() throws Exception {
        S[] copyParams = this.pendingParams.poll();
        CountDownLatch runPostExecuteLatch = new CountDownLatch(1);
        // onPreExecute runs on the handler thread; wait for it before working in the background
        this.handler.post(() -> runPostExecute(runPostExecuteLatch));
        // runPostExecute counts down in a finally block, so this wait ends even if onPreExecute
        // throws.
        runPostExecuteLatch.await();
        // The EMPTY_PARAMS marker, used by executeOn and for null arguments, reaches
        // doInBackground as null rather than as a zero-length array.
        T result = doInBackground(copyParams == EMPTY_PARAMS ? null : copyParams);
        this.handler.post(() -> deliverResult(result));
        return result;
    }

    public Future<T> executeOn(ExecutorService executor) {
        return executeWith(executor, (S[]) EMPTY_PARAMS);
    }

    public Future<T> executeWith(ExecutorService executor, S... params) {
        this.pendingParams.add(params == null ? (S[]) EMPTY_PARAMS : params);
        // Only the latest Future is stored. Until the first submission, the result, cancel and
        // status methods throw NullPointerException.
        this.task = executor.submit(this);
        return this.task;
    }

    public Future<T> execute(S... params) {
        return executeWith(DEFAULT_EXECUTOR, params);
    }

    public T getResult() throws InterruptedException, ExecutionException {
        return this.task.get();
    }

    public T getResultWithTimeout(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return this.task.get(timeout, unit);
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        boolean success = this.task.cancel(mayInterruptIfRunning);
        // onCancelled is posted only if the Future accepted the cancel, so a task that already
        // finished gets no callback.
        if (success) {
            this.handler.post(this::onCancelled);
        }
        return success;
    }

    public boolean isCancelled() {
        return this.task.isCancelled();
    }

    public boolean isFinished() {
        return this.task.isDone();
    }

    // Runs onPreExecute and then releases the waiting background thread.
    private void runPostExecute(CountDownLatch latch) {
        try {
            onPreExecute();
        } finally {
            latch.countDown();
        }
    }

    private void deliverResult(T result) {
        onPostExecute(result);
    }
}
