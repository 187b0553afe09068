package com.lanrilor.login.scheduler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.lanrilor.core.Preconditions;

import java.lang.ref.WeakReference;

/**
 * This is a class that uses the Handler pattern to run tasks after a given interval.
 *
 */
public class HandlerScheduler implements Handler.Callback
{
    private static final String TAG = "HandlerScheduler";

    /**
     * Default number of milliseconds between repeatedly invoking the current timeout action.
     */
    public static final int DEFAULT_INTERVAL_MILLIS = 15 * 60 * 1000; //15 minutes
    /**
     * Zero or negative means unset, and getInterval() then falls back to the default; 15 * 60 *
     * 1000 = 900000 ms.
     */
    private long interval;

    /**
     * Held weakly so a pending timer never keeps the listener alive; once it is collected the next
     * tick stops the timer.
     */
    private final WeakReference<TimeoutListener> listenerRef;

    private final Handler handler;

    public interface TimeoutListener
    {
        /**
         * Callback to perform an action when a timeout occurs.
         */
        void onTimeout();
    }

    /**
     * Creates a HandlerScheduler object that will call {@link TimeoutListener#onTimeout()} on the main UI thread if the timer is running.
     * @param listener the listener object to act on the timeout event. Using a weak reference.
     */
    public HandlerScheduler(@NonNull TimeoutListener listener)
    {
        this(listener, Looper.getMainLooper());
    }

    /**
     * Creates a HandlerScheduler object that will call {@link TimeoutListener#onTimeout()}
     * on the given looper's thread if the timer is running.
     * @param listener the listener object to act on the timeout event. Using a weak reference.
     * @param handlerLooper the looper to use for handling the ticks.
     */
    public HandlerScheduler(@NonNull TimeoutListener listener, @NonNull Looper handlerLooper)
    {
        Preconditions.requireNonNull(listener);

        listenerRef = new WeakReference<>(listener);
        // Every tick uses message what = 0, so hasMessages(0) and removeMessages(0) see exactly
        // the scheduler's own messages.
        handler = new Handler(handlerLooper, this);
    }

    /**
     * Convenience method to ensure that any pending message is cleared.
     * NOTE: this should only be accessible to synchronized methods in order to ensure thread safety.
     */
    private void cancelPending()
    {
        // Callers hold the instance lock, and hasPending() is synchronized on the same object, so
        // this reentrant call does not block.
        if (hasPending())
        {
            handler.removeMessages(0);
        }
    }

    /**
     * Convenience method to ensure a valid timer timeout interval is used for the scheduled Message.
     * @return the last used interval if valid. Otherwise, {@link HandlerScheduler#DEFAULT_INTERVAL_MILLIS} instead.
     */
    private long getInterval()
    {
        return (interval > 0) ? interval : DEFAULT_INTERVAL_MILLIS;
    }

    /**
     * Convenience method to ensure {@link TimeoutListener#onTimeout() timeout actions} are handled properly.
     * It will stop the interval scheduler if the referenced listener is garbage collected and doesn't exist anymore.
     */
    private void notifyListener()
    {
        TimeoutListener listener = listenerRef.get();
        if (listener != null)
        {
            listener.onTimeout();
        }
        else
        {
            // A collected listener ends the cycle; handleMessage has already queued the next tick,
            // and this call removes it.
            stop();
        }
    }

    /**
     * To stop the scheduled timeout action.
     */
    public synchronized void stop()
    {
        cancelPending();
    }

    /**
     * To identify if any scheduled messages are still in-queue.
     * @return true if any messages are in-queue.
     */
    public synchronized boolean hasPending()
    {
        return handler.hasMessages(0);
    }

    /**
     * Restarts the timer so we can perform a scheduled action after the defined interval.
     * @param defer true if the action should be scheduled but not called right now. False if the task should be immediately called as well.
     */
    public synchronized void restart(boolean defer)
    {
        String message = "restart() called with: defer = [" + defer + "]";

        cancelPending();

        // The next tick is queued before the listener runs, so the cycle continues even if
        // onTimeout() throws.
        handler.sendEmptyMessageDelayed(0, getInterval());

        if (!defer)
        {
            // With defer false the listener runs right away on the calling thread, not on the
            // looper thread.
            notifyListener();
        }
    }

    /**
     * Starts the scheduler with some delay. Nothing is scheduled if delay is less than or equal to 0.
     * @param interval The delay after which the scheduler begins execution, also used as the repeat interval.
     */
    public synchronized void startDelayed(long interval)
    {
        this.interval = interval;
        cancelPending();
        // A non-positive interval only cancels, yet it stays stored, so a later restart() uses the
        // default 15 minutes.
        if (interval > 0)
            handler.sendEmptyMessageDelayed(0, interval);
    }

    /**
     * Starts the scheduler immediately
     * @param interval The future delay for which the scheduler is restarted.
     */
    public synchronized void startImmediate(long interval)
    {
        this.interval = interval;
        cancelPending();
        // The first tick runs on the next looper pass; later ticks use getInterval(), the default
        // when interval <= 0.
        handler.sendEmptyMessage(0);
    }

    @Override
    public synchronized boolean handleMessage(Message msg)
    {
        //continue to resend timeout as needed.
        handler.sendEmptyMessageDelayed(0, getInterval());
        // The tick is rescheduled before notifying, so a listener that calls stop() or restart()
        // replaces that pending message.
        notifyListener();
        return true;
    }
}
