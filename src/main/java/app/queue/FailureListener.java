/*
 * Receives the exception when a TaskFuture fails or is cancelled.
 */
package app.queue;

public interface FailureListener {
    void onFailure(Exception exc);
}
