package com.lanrilor.sdk.context.awsdkcontext;

import android.util.Pair;

import androidx.annotation.MainThread;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.util.LanriLorLog;

import java.util.concurrent.Callable;

import app.queue.TaskCallback;
import app.queue.TaskFuture;
import app.queue.TaskQueueManager;

/**
 * Runs on the task queue and receives its own outcome, which it forwards to the ResultCallback as
 * a result code and value or as an LanriLorSDKException.
 */
abstract class ContextCallable implements Callable<Pair<Integer, Object>>, TaskCallback<Pair<Integer, Object>> {

    private final static String TAG = "AWSDKContextCallable";
    private final SdkContextOperations.ResultCallback callback;

    ContextCallable(SdkContextOperations.ResultCallback callback) {
        this.callback = callback;
    }


    public static TaskFuture<Pair<Integer, Object>> enqueue(ContextCallable callable) {
        return enqueueWithTag(callable, TAG);
    }

    // Submits the callable on the task queue and registers it as its own result callback.
    public static TaskFuture<Pair<Integer, Object>> enqueueWithTag(ContextCallable callable, String tag) {
        TaskFuture<Pair<Integer, Object>> listenableTask = TaskQueueManager.getInstance().submitCallable(tag, callable);
        // The callback is added after submit, so it relies on the future still reporting a result
        // that finished before this line.
        listenableTask.addListener(callable);
        return listenableTask;
    }


    @Override
    @MainThread
    public void onSuccess(Pair<Integer, Object> result) {
        // The first element of the pair is the request code, so onResult can tell apart results
        // that come through the same callback.
        callback.onResult(result.first, result.second);
    }

    protected Pair<Integer, Object> createResult(int requestCode, Object result) {
        return new Pair<>(requestCode, result);
    }

    /**
     * Final so that subclasses cannot change how errors are turned into LanriLorSDKException.
     */
    @Override
    @MainThread
    public final void onFailure(Exception exception) {
        // SDK exceptions pass through unchanged; any other exception is logged and replaced with
        // SDK_RES_UNEXPECTED_EXCEPTION, so the callback only ever receives LanriLorSDKException.
        if (exception instanceof LanriLorSDKException) {
            callback.onError((LanriLorSDKException) exception);
        } else {
            LanriLorLog.error(TAG, "unexpected exception for AW SDK context", exception);
            callback.onError(new LanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION));
        }
    }
}
