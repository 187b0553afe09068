/*
 * Sends every default execution of these tasks to one static executor service, which runs tasks
 * from all subclasses one at a time, in submission order, on threads from a cached pool.
 */
package app.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class PooledAsyncTask<S, T> extends BaseAsyncTask<S, T> {
    private static final ExecutorService SHARED_EXECUTOR = new SerialExecutorService(Executors.newCachedThreadPool());

    @Override
    public final Future<T> executeOnDefault() {
        return super.executeOn(SHARED_EXECUTOR);
    }

    @Override
    public final Future<T> execute(S... params) {
        return super.executeWith(SHARED_EXECUTOR, params);
    }
}
