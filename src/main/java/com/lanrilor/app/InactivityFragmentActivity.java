/*
 * Provides the same inactivity timer for FragmentActivity hosts. A self-reposting task calls
 * onInactivity after each idle period of timeout in timeUnit, user interaction restarts the
 * countdown, and onDestroy cancels it.
 */
package com.lanrilor.app;

import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.TimeUnit;

public abstract class InactivityFragmentActivity extends FragmentActivity {

    private long timeout;
    private TimeUnit timeUnit;
    private final Handler handler = new Handler();
    private final InactivityTimerTask timerTask = new InactivityTimerTask();

    public InactivityFragmentActivity() {}

    /**
     * Starts counting at construction, before any lifecycle callback, because true is passed for
     * restartTimer.
     */
    public InactivityFragmentActivity(long timeout, TimeUnit timeUnit) {
        setTimeout(timeout, timeUnit, true);
    }

    private void restartTimer() {
        handler.removeCallbacks(timerTask);
        handler.postDelayed(timerTask, timeUnit.toMillis(timeout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(timerTask);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        restartTimer();
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public long getTimeout() {
        return timeout;
    }

    public abstract void onInactivity();

    /**
     * Passing false stores the new period but leaves a pending task alone; that task keeps its old
     * delay until it next runs or the user interacts.
     */
    public void setTimeout(long timeout, TimeUnit timeUnit, boolean restartTimer) {
        this.timeout = timeout;
        this.timeUnit = timeUnit;
        if(restartTimer) {
            restartTimer();
        }
    }

    private class InactivityTimerTask implements Runnable {
        @Override
        public void run() {
            InactivityFragmentActivity.this.onInactivity();
            handler.postDelayed(timerTask, timeUnit.toMillis(timeout));
        }
    }
}
