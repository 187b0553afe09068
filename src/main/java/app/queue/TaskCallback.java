/*
 * Joins both listener types so that one object can be registered for either outcome.
 */
package app.queue;

public interface TaskCallback<T> extends SuccessListener<T>, FailureListener {
}
