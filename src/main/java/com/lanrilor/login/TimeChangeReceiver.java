/*
 * Locks the SDK user session after a manual clock change when the implied boot time has moved too
 * far from the value stored in console preferences. Boot time is wall-clock time minus time since
 * boot, so it stays fixed unless the clock is set. The lock runs on DefaultTaskQueue, while
 * goAsync keeps the broadcast alive until it ends.
 */
package com.lanrilor.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.VisibleForTesting;

import app.queue.DefaultTaskQueue;
import com.lanrilor.login.session.SessionManager;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.LanriLorLog;

public class TimeChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "TimeChangeReceiver";
    /**
     * Shift in ms beyond which the session is locked; the 15000 ms value below gates the BootTime
     * update instead.
     */
    private final long timeChangeThreshold = 10000L;
    private final long bootTimeThreshold = 15000L;

    @VisibleForTesting
    public long getBootTime() {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : "";
        if (Intent.ACTION_TIME_CHANGED.equals(action)) {
            LanriLorLog.warn(TAG, "Time has been changed manually by user, lock the authentication.");

            long bootTime = getBootTime();

            SDKContext sdkContext = SDKContextHolder.getInstance();
            if (sdkContext.getContext() == null) {
                //SDK Context needs to be initialized for reading SDK Preferences
                sdkContext.onAppStart(context.getApplicationContext());
            }
            final SharedPreferences sharedPreferences = sdkContext.getConsolePreferences();
            // Defaults to 0 when never stored, and 0 disables the lock check below.
            long lastDeltaTimePrefValue = sharedPreferences.getLong("delta_between_realtime_elapsedtime", 0l);

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {

                // Example: a stored 1,000,000,000 and a clock moved 3 s ahead give bootTime
                // 1,000,003,000 and a difference of 3,000. That is under 15,000, so BootTime is
                // stored, and under 10,000, so no lock follows.
                long difference = bootTime - lastDeltaTimePrefValue;
                LanriLorLog.info("TimeChangeReceiver", "Updating timestamp for boot time. Boot time delta: " + Math.abs(difference));
                // The stored boot time is only updated while the shift stays under the threshold
                if (Math.abs(difference) < bootTimeThreshold) {
                    sharedPreferences.edit().putLong("BootTime", bootTime).apply();
                }
            }

            // Example: a clock moved 60 s ahead gives a 60,000 ms shift, over 10,000, so the
            // session is locked. Shifts between 10 and 15 s lock and, on API 23 and up, also
            // update BootTime.
            if (lastDeltaTimePrefValue != 0 &&  Math.abs(bootTime - lastDeltaTimePrefValue) > timeChangeThreshold) {
                    LanriLorLog.info("Time change detected. Locking user session");
                    final PendingResult pendingResult = goAsync();
                    DefaultTaskQueue.submit(() -> {
                        try {
                            SessionManager.getInstance(context.getApplicationContext()).lockSession();
                        } catch (Exception exception) {
                            LanriLorLog.error(TAG, "Lock Session failed.", exception);
                        }
                        // finish runs after the lock attempt whether it succeeded or failed,
                        // ending the async broadcast.
                        pendingResult.finish();
                    });
            }
        }
    }

}
