/*
 * Receives a TaskFuture's result on the main thread.
 */
package app.queue;

public interface SuccessListener<T> {
    void onSuccess(T result);
}
