/*
 * Calls the subclass's onInactivity when no user interaction has happened for the configured
 * timeout, and again after each further timeout. Each interaction restarts the countdown, and
 * onDestroy removes any pending call.
 */
package com.lanrilor.app;

import android.app.Activity;
import android.os.Handler;

import java.util.concurrent.TimeUnit;

public abstract class InactivityActivity extends Activity {
    private long timeout;
    private TimeUnit timeUnit;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates the
     * activity, normally the main thread.
     */
    private final Handler handler = new Handler();
    private final InactivityTimerTask timerTask = new InactivityTimerTask();

    public InactivityActivity() {}

    public InactivityActivity(long timeout, TimeUnit timeUnit) {
        setTimeout(timeout, timeUnit, true);
    }

    /**
     * Needs setTimeout to have run first, since timeUnit is null until then; removing before
     * posting keeps at most one task pending.
     */
    private void restartTimer() {
        handler.removeCallbacks(this.timerTask);
        handler.postDelayed(timerTask, timeUnit.toMillis(timeout));
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public long getTimeout() {
        return timeout;
    }

    public abstract void onInactivity();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(this.timerTask);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        restartTimer();
    }

    public void setTimeout(long timeout, TimeUnit timeUnit, boolean startTimerNow) {
        this.timeout = timeout;
        this.timeUnit = timeUnit;
        if(startTimerNow) {
            restartTimer();
        }
    }

    private class InactivityTimerTask implements Runnable{

        @Override
        public void run() {
            InactivityActivity.this.onInactivity();
            // Reposting makes the call repeat. With 5 and MINUTES, onInactivity fires at 300000 ms
            // and then every 300000 ms until an interaction or onDestroy.
            handler.postDelayed(InactivityActivity.this.timerTask, timeUnit.toMillis(timeout));
        }
    }
}
