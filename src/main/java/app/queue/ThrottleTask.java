package app.queue;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Throttles submit calls by delaying each one by a growing amount while calls keep arriving within
 * bucketIntervalMillis of each other; a gap longer than the interval starts the delays over from
 * zero.
 */
public abstract class ThrottleTask<Params, Progress, Result> {

    private static final String TAG = "ThrottleTask";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService executor;

    /**
     * Keyed by the delay in milliseconds, which also serves as the bucket id. Submits that share a
     * delay share a key, and BucketMap counts them so each scheduled task can still find its
     * params.
     */
    private Map<Long, Params[]> buckets = new BucketMap<>();
    /**
     * Time of the last submit, used to decide whether the next submit continues the current run of
     * delays or resets it.
     */
    private long lastAddTimeMillis;
    /**
     * Delay in milliseconds that the next submit will be scheduled with. It starts at 0, so the
     * first submit after a reset runs without delay.
     */
    private long bucketId;
    /**
     * How many grouped submits the current run has seen. computeDelay turns this count into the
     * next delay.
     */
    private int bucketCount;

    private final int bucketIntervalMillis;
    private final int maxDelayMillis;

    /**
     * Creates a throttler task which will attempt to reduce the number of execute calls by grouping
     * those submitted within an interval of each other into delayed buckets. The delay grows with
     * each grouped call until the max delay is reached, and starts over once the interval has elapsed.
     *
     * @param name                 The name of the thread pool worker naming convention T-[name]-[worker#]
     * @param bucketIntervalMillis The max time interval between events to be grouped
     * @param maxDelayMillis       the max delay of a bucket.
     */
    public ThrottleTask(@NonNull String name, int bucketIntervalMillis, int maxDelayMillis) {
        // The pool can grow to at most 10 threads and starts with no core threads.
        this(new NamedThreadPool(name, 10), bucketIntervalMillis, maxDelayMillis);
    }

    public ThrottleTask(@NonNull ScheduledExecutorService sessionExecuter, int bucketIntervalMillis, int maxDelayMillis) {
        this.maxDelayMillis = maxDelayMillis;
        this.bucketIntervalMillis = bucketIntervalMillis;
        bucketId = 0L;
        bucketCount = 1;
        lastAddTimeMillis = System.currentTimeMillis();
        executor = sessionExecuter;
    }

    /**
     * Computes the sum of the first n integers times a scalar weight number.
     * computes the following sum (w * 1) + (w * 2) + (w * 3) etc..
     * equivalent to ::: => w * sum(n)
     * <p>
     * in other words, computes sum of weighted integers up to n
     *
     * @param n      the number of integers to add
     * @param weight the weight to multiply each integer by before adding it in the sum.
     * @return the weighted sum of the first n integers
     */
    private static int weightedSum(int n, int weight) {
        // Saturates at Integer.MAX_VALUE instead of wrapping, so computeDelay never receives a
        // negative sum.
        long sum = 0;
        for (int i = 1; i <= n; i++) {
            sum += (long) i * weight;
            if (sum > Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
        }
        return (int) sum;
    }

    /**
     * Errors are handed to onResult on the main thread, with a null result.
     */
    private void postError(final Result result, final Exception exp) {
        mainHandler.post(() -> deliverResult(result, exp));
    }

    /**
     * Synchronized on the same lock as submit, so a removal cannot interleave with a put into the
     * same bucket.
     */
    private synchronized Params[] takeBucket(long bucketId) {
        return buckets.remove(bucketId);
    }

    /**
     * Works in the background for a given bucket of parameters.
     *
     * @param params the parameters that were packaged in the bucket.
     * @return the result of the bucket operation.
     */
    protected abstract Result doWork(Params... params) throws Exception;

    /**
     * onResult and onProgress always run on the main looper, because they are only reached through
     * mainHandler posts.
     */
    private void deliverResult(Object result, Exception exp) {
        @SuppressWarnings("unchecked")
        Result r = (Result) result;
        onResult(r, exp);
    }

    private void deliverProgress(Object[] values) {
        @SuppressWarnings("unchecked")
        Progress[] p = (Progress[]) values;
        onProgress(p);
    }

    /**
     * Submits the parameters to the next bucket to be packaged and delivered to the throttler.
     *
     * @param params to be passed to doWork in the background.
     * @return a future that gives access to any result that may be generated.
     */
    public synchronized Future<Result> submit(Params... params) {
        long now = System.currentTimeMillis();
        long delta = now - lastAddTimeMillis;
        // The gap is measured from the end of the previous submit. A submit arriving exactly one
        // interval later still counts as grouped.
        if (delta > bucketIntervalMillis) {
            reset();
        }
        // Params must go into the map before the task is scheduled; a zero-delay task could
        // otherwise run and find nothing to take.
        buckets.put(bucketId, params);
        // bucketId is used as the delay here, not just as a key.
        ScheduledFuture<Result> schedule = executor.schedule(new BucketTask(bucketId), bucketId, TimeUnit.MILLISECONDS);
        bucketId = computeDelay();
        // The time is sampled again instead of reusing now, so time spent inside this call is not
        // counted in the next gap.
        lastAddTimeMillis = System.currentTimeMillis();
        return schedule;
    }

    public ScheduledExecutorService getExecutor() {
        return this.executor;
    }

    /**
     * computes the total delay of the current bucket as a weighted sum.
     * <p>
     * i.e. for current bucket count of 3, the computed delay will be:
     * <p>
     * delay = 1x * interval + 2x * interval + 3x * interval
     * <p>
     * or we can write that as:
     * <p>
     * delay = interval * { Sum of all numbers {1..bucketCount}
     * <p>
     * So this is a triangular number times the interval, capped at the max delay.
     * <p>
     * Order of growth is reported as O(n^2)
     *
     * @return the current delay for the bucket
     */
    long computeDelay() {
        // The count at the time of the call is used. For example, count 3 with interval 100 gives
        // 100+200+300 = 600, and the next call uses 4 unless the max delay was already reached.
        int sum = weightedSum(bucketCount, bucketIntervalMillis);
        if (sum < maxDelayMillis) {
            bucketCount++;
        }
        return Math.min(maxDelayMillis, sum);
    }

    protected void onResult(Result result, Exception exp) {
    }

    protected void onProgress(Progress... values) {
    }

    protected void publishProgress(Progress... values) {
        mainHandler.post(() -> deliverProgress(values));
    }

    /**
     * Several submits can land on the same delay key once the max delay is reached. Each put
     * replaces the stored value but bumps a counter, and each remove drops the entry only when the
     * counter hits zero.
     */
    private static class BucketMap<K, V> extends HashMap<K, V> {
        private final HashMap<K, Integer> counts = new HashMap<>();

        @Override
        public V put(K key, V value) {
            Integer count = counts.get(key);
            if (count == null) {
                counts.put(key, 1);
            } else {
                counts.put(key, count + 1);
            }
           return super.put(key, value);
        }

        @Override
        public V remove(Object key) {
            // A key that was never counted is treated as count 0 and removed outright.
            Integer count = counts.get(key);
            if (count == null) {
                count = 0;
            } else {
                count = count - 1;
            }

            if (count < 1) {
                counts.remove(key);
                return super.remove(key);
            }

            // Other puts on this key are still outstanding, so the entry is kept and the latest
            // params are returned. Every remaining task on this key receives those same latest
            // params.
            counts.put((K) key, count);
            return super.get(key);
        }
    }

    private class BucketTask implements Callable<Result> {
        final long bucketId;
        final long createdTimeMillis;

        BucketTask(long bucketId) {
            this.bucketId = bucketId;
            this.createdTimeMillis = System.currentTimeMillis();
        }

        private Result runBucket() throws Exception {
            Params[] params = takeBucket(bucketId);
            try {
                return doWork(params);
            } catch (Exception exp) {
                // The error goes to onResult and is also rethrown, so the returned Future
                // completes exceptionally as well.
                postError(null, exp);
                throw exp;
            }
        }

        @Override
        public Result call() throws Exception {
            return runBucket();
        }
    }

    /**
     * Allows all execution threds to have common name
     */
    public static class NamedThreadPool extends ScheduledThreadPoolExecutor {
        private final AtomicLong threadCounter = new AtomicLong(0);

        public NamedThreadPool(String name, int maxPoolSize) {
            // No core threads are kept. Together with allowCoreThreadTimeOut, idle threads end
            // after one minute.
            super(0);
            super.setThreadFactory(runnable -> createThread(name, runnable));
            this.setKeepAliveTime(1, TimeUnit.MINUTES);
            this.allowCoreThreadTimeOut(true);
            this.setMaximumPoolSize(maxPoolSize);
        }

        private Thread createThread(String name, Runnable runnable) {
            // Thread numbers increase for the life of the pool and are never reused, e.g.
            // T-sync-1, T-sync-2.
            String threadName = "T-" + name + "-" + threadCounter.incrementAndGet();
            return new Thread(runnable, threadName);
        }
    }

    /**
     * Restarts the delay sequence at 0. Buckets that are already scheduled are left untouched.
     */
    public synchronized void reset() {
        bucketCount = 1;
        bucketId = 0L;
    }

}
