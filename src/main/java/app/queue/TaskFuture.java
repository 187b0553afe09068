/*
 * Extends FutureTask with success and failure listeners that run on the main thread. When the task
 * completes, done stores either the value or the exception and notifies the matching list. A
 * listener added after completion is notified at once from the stored outcome. Each notification
 * copies and clears its list and drops the other list, so a registered listener is called at most
 * once. Registration, done and dispatch share the instance lock.
 */
package app.queue;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class TaskFuture<T> extends FutureTask<T> {
    /**
     * Holds one Handler per calling thread, each bound to the main looper, and creates it lazily
     * on first post.
     */
    static final ThreadLocal<Handler> mainHandler = new ThreadLocal<>();
    private T result = null;
    private Exception exception = null;
    private boolean done = false;
    private LinkedList<FailureListener> failureListeners = null;
    private LinkedList<SuccessListener<T>> successListeners = null;

    public TaskFuture(Runnable runnable, T result) {
        super(runnable, result);
    }

    public TaskFuture(Callable<T> callable) {
        super(callable);
    }

    private void registerFailureListener(FailureListener listener) {
        if (this.failureListeners == null) {
            this.failureListeners = new LinkedList<>();
        }
        this.failureListeners.add(listener);
    }

    private void registerSuccessListener(SuccessListener<T> listener) {
        if (this.successListeners == null) {
            this.successListeners = new LinkedList<>();
        }
        this.successListeners.add(listener);
    }

    private void dispatchResult() {
        // done becomes true only after a value was read, and exception is set only on failure.
        // Before completion neither branch fires, and listeners simply wait.
        if (this.done) {
            notifySuccess(this.result);
        } else if (this.exception != null) {
            notifyFailure(this.exception);
        }
    }

    private void notifyFailure(Exception e) {
        if (this.failureListeners != null) {
            // Dropping the success list means a callback registered through addListener is not
            // also called as a success listener.
            this.successListeners = null;
            ArrayList<FailureListener> arrayList = new ArrayList<>(this.failureListeners);
            this.failureListeners.clear();
            postToMainThread(() -> {
                for (FailureListener listener : arrayList) {
                    listener.onFailure(e);
                }
            });
        }
    }

    private void notifySuccess(T result) {
        if (this.successListeners != null) {
            this.failureListeners = null;
            ArrayList<SuccessListener<T>> arrayList = new ArrayList<>(this.successListeners);
            this.successListeners.clear();
            postToMainThread(() -> {
                for (SuccessListener<T> listener : arrayList) {
                    listener.onSuccess(result);
                }
            });
        }
    }

    static void postToMainThread(Runnable runnable) {
        Handler handler = mainHandler.get();
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            mainHandler.set(handler);
        }
        handler.post(runnable);
    }

    @Override
    protected synchronized void done() {
        try {
            // get does not block here, because done runs only after the task has completed.
            this.result = get();
            this.done = true;
            notifySuccess(this.result);
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            // A cancellation exception has no cause, so failure listeners then receive a new
            // Exception wrapping null rather than the cancellation itself.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                this.exception = (Exception) cause;
            } else {
                this.exception = new Exception(cause);
            }
            notifyFailure(this.exception);
        }
    }

    public synchronized TaskFuture<T> addListener(TaskCallback<T> callback) {
        registerSuccessListener(callback);
        registerFailureListener(callback);
        dispatchResult();
        return this;
    }

    public synchronized TaskFuture<T> addFailureListener(FailureListener failureListener) {
        registerFailureListener(failureListener);
        dispatchResult();
        return this;
    }

    public synchronized TaskFuture<T> addSuccessListener(SuccessListener<T> successListener) {
        registerSuccessListener(successListener);
        dispatchResult();
        return this;
    }
}
