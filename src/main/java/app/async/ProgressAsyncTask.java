/*
 * Adds progress reporting: publishProgress posts onProgressUpdate to the task's handler and drops
 * updates once the current Future is cancelled.
 */
package app.async;

public abstract class ProgressAsyncTask<I, P, R> extends BaseAsyncTask<I, R> {
    protected void onProgressUpdate(P... p) {
    }

    protected final void publishProgress(P... params) {
        if (!isCancelled()) {
            this.handler.post(() -> dispatchProgress(params));
        }
    }

    private void dispatchProgress(Object[] params) {
        onProgressUpdate((P[]) params);
    }
}
