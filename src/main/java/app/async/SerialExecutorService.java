/*
 * Adapts SerialExecutor to ExecutorService, so submit and the other AbstractExecutorService
 * helpers queue work that runs one task at a time on the wrapped executor. Shutdown sets a flag
 * and discards pending tasks.
 */
package app.async;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SerialExecutorService extends AbstractExecutorService {
    private boolean shutdownRequested = false;
    private final SerialExecutor serialExecutor;

    public SerialExecutorService(Executor executor) {
        this.serialExecutor = new SerialExecutor(executor);
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        // cancelAll is queued behind the pending tasks, so it runs only after they finish and then
        // drops whatever was queued after it; waiting on its future is what bounds the wait by the
        // timeout.
        Future<?> result = submit((Runnable) this.serialExecutor::cancelAll);
        boolean completed = false;
        try {
            result.get(timeout, unit);
            completed = true;
        } catch (ExecutionException e) {
            throw new InterruptedException("could not wait for termination task to finish");
        } catch (TimeoutException e) {
        }
        // If the timeout expires first, completed stays false and the caller gets false rather
        // than an exception.
        return completed;
    }

    @Override
    public void execute(Runnable command) {
        this.serialExecutor.execute(command);
    }

    @Override
    public boolean isShutdown() {
        return this.shutdownRequested;
    }

    @Override
    public boolean isTerminated() {
        // Returns the same flag as isShutdown, so it becomes true as soon as shutdown is called,
        // even while a task is still running.
        return this.shutdownRequested;
    }

    @Override
    public void shutdown() {
        this.shutdownRequested = true;
        this.serialExecutor.cancelAll();
    }

    @Override
    public List<Runnable> shutdownNow() {
        this.shutdownRequested = true;
        return this.serialExecutor.cancelAll();
    }
}
