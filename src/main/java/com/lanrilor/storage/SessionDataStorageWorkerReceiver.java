/*
 * Keeps a session-data bundle alive by repeatedly arming an elapsed-time alarm whose broadcast
 * carries the bundle as an extra. scheduleAlarm registers a request-code-0 broadcast PendingIntent
 * aimed at this receiver. When it fires, onReceive passes the bundle to
 * SessionDataStorageService.setSessionData and re-arms, so the cycle repeats roughly every 50
 * seconds while the bundle is non-empty. An empty bundle cancels the alarm instead.
 * isAlarmScheduled and getExistingPendingIntent only look up that PendingIntent, without creating
 * one.
 */
package com.lanrilor.storage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.RestrictTo;
import androidx.annotation.NonNull;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SessionDataStorageWorkerReceiver extends BroadcastReceiver
{
    private static final String TAG = "SessionDataStorageWorkerReceiver";
    static final String ACTION_ALARM_SESSION_DATA = "com.lanrilor.storage.intent.action.ALARM_SESSION_DATA";
    static final String DATA_KEY = "data";
    /**
     * Set in onReceive before handleAlarm reads it, so handleAlarm depends on being called from
     * there.
     */
    private Context context = null;

    private static Intent createIntent(Context context, Bundle data)
    {
        final Intent intent = new Intent(ACTION_ALARM_SESSION_DATA)
            .setComponent(getServiceComponent(context));

        intent.putExtra(DATA_KEY, data);

        return intent;
    }

    static PendingIntent getExistingPendingIntent(Context context)
    {
        // PendingIntent matching ignores extras, so the bundle passed here does not change which
        // PendingIntent is found.
        return PendingIntent.getBroadcast(context, 0,
                                          createIntent(context, SessionDataStorageService.getSessionData()),
                                          PendingIntent.FLAG_NO_CREATE);
    }

    public static ComponentName getServiceComponent(@NonNull Context context)
    {
        return new ComponentName(context.getApplicationContext(), SessionDataStorageWorkerReceiver.class);
    }

    public static boolean isAlarmScheduled(Context context)
    {
        // A null bundle still matches because extras are ignored; this turns false once
        // scheduleAlarm has cancelled the PendingIntent.
        return PendingIntent.getBroadcast(context, 0,
                                          createIntent(context, null),
                                          PendingIntent.FLAG_NO_CREATE) != null;
    }

    private void handleAlarm(final Intent intent)
    {
        final Bundle data = intent.getParcelableExtra(DATA_KEY);
        SessionDataStorageService.setSessionData(data);

        // Re-arms with the bundle just received, which keeps the alarm cycle going.
        scheduleAlarm(context.getApplicationContext(), data);
    }

    static void scheduleRetry(@NonNull Context context, @NonNull PendingIntent pendingIntent)
    {
        // The PendingIntent is then fired after one millisecond of elapsed time.
        SessionDataStorageService.markPending();

        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
            .set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1, pendingIntent);
    }

    static void scheduleAlarm(Context context, Bundle sessionData)
    {
        final AlarmManager am           = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Replaces the extras of any existing matching PendingIntent instead of keeping the old
        // bundle.
        final int flags        = PendingIntent.FLAG_UPDATE_CURRENT;

        // notice that the intent passed to the pending intent is one that always contains the latest session data
        final PendingIntent PI = PendingIntent.getBroadcast(context, 0,
                                                           createIntent(context, sessionData),
                                                           flags);
        // With one entry the alarm fires at elapsedRealtime plus 50000 ms, that is 50 seconds.
        // ELAPSED_REALTIME alarms do not wake a sleeping device.
        if (sessionData.size() > 0)
        {
            am.set(AlarmManager.ELAPSED_REALTIME,
                                             SystemClock.elapsedRealtime() + 50000L,
                                             PI);
        }
        else
        {
            am.cancel(PI);
            // Cancelling the PendingIntent itself makes FLAG_NO_CREATE lookups return null, so
            // isAlarmScheduled reports false afterwards.
            PI.cancel();
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        this.context = context;

        if (intent == null)
        {
            return;
        }

        this.context = context;

        final String action = intent.getAction();

        if (ACTION_ALARM_SESSION_DATA.equals(action))
        {
            handleAlarm(intent);
        }
    }
}
