/*
 * Loader that delivers pinning statuses produced by a HostReachabilityChecker. Starting a load
 * begins a status check, attaches a shared callback and keeps the returned future. On success the
 * list is delivered; on failure the error is logged and a cancellation is delivered. Stopping,
 * resetting or cancelling the load cancels that future only if it is still running. onForceLoad is
 * empty, so forceLoad starts no check.
 */
package com.lanrilor.certpinning;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.RestrictTo;
import androidx.loader.content.Loader;

import app.queue.TaskCallback;
import app.queue.TaskFuture;

import com.lanrilor.util.LanriLorLog;

import java.util.List;

@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SSLPinningConnectivityLoader extends Loader<List<SSLPinningStatus>> {

    private static final String TAG = "SSLPinningConnectivityLoader";

    private final HostReachabilityChecker connectivity;
    /**
     * One callback is reused by every check this loader starts. Results reach deliverResult or
     * deliverCancellation through it.
     */
    private final TaskCallback<List<SSLPinningStatus>> _callback;

    private TaskFuture<List<SSLPinningStatus>> _future;

    public SSLPinningConnectivityLoader(Context context) {
        super(context);

        this.connectivity = new HostReachabilityChecker(context);
        this._callback = new TaskCallback<List<SSLPinningStatus>>() {
            @Override
            public void onSuccess(List<SSLPinningStatus> result) {
                deliverResult(result);
            }

            @Override
            public void onFailure(Exception ex) {
                LanriLorLog.error(TAG,"ssl pinning connectivity loader is being cancelled due to exception", ex);
                deliverCancellation();
            }
        };
    }

    private TaskFuture<List<SSLPinningStatus>> check() {
        return this.connectivity.observeStatus(TAG).addListener(_callback);
    }

    /**
     * Returns true only when a still-running future was cancelled. It returns false if the future
     * already finished or was cancelled. It reads _future, which is set only in onStartLoading, so
     * a start must come first.
     */
    private boolean doIfCancel() {
        if (!_future.isCancelled() && !_future.isDone()) {
            return _future.cancel(true);
        } else {
            return false;
        }
    }

    @Override
    protected boolean onCancelLoad() {
        return doIfCancel();
    }

    @Override
    protected void onForceLoad() {
    }

    @Override
    protected void onReset() {
        doIfCancel();
    }

    @Override
    protected void onStartLoading() {
        // Each start begins a fresh check and replaces the stored future.
        this._future = check();
    }

    @Override
    protected void onStopLoading() {
        doIfCancel();
    }
}
