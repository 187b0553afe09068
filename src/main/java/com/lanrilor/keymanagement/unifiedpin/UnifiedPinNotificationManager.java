/*
 * Tracks one PIN-entry notification by storing its id in the default shared preferences, and
 * cancels it when the SDK leaves the idle state. getAttempts cancels any previous id and returns a
 * new random one. It posts a notification under an id from 150000 to 200000 when the pin
 * controller is initialized, or only stores an id from 5000 to 150000. reset cancels the stored id
 * and writes 0, which getAttemptsOrNull reads back as null. The instance registers itself as a
 * state listener when constructed. Its synchronized methods keep the read-cancel-save sequence
 * from interleaving on the same object.
 */
package com.lanrilor.keymanagement.unifiedpin;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.lanrilor.core.R;
import com.lanrilor.keymanagement.unifiedpin.contract.AttemptCounter;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinController;
import com.lanrilor.login.SDKLoginSettingsHelper;
import com.lanrilor.sdk.NotificationChannelHelper;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.NotificationHelper;

import java.util.Random;

/**
 * Handles displaying the notification.
 * This listens to SDK State changes in order to reset the counter.
 */
public class UnifiedPinNotificationManager implements AttemptCounter, SDKContext.State.StateListener {
    private static final String TAG = "UnifiedPinInputNotificationManager";
    /**
     * Request code of the notification's PendingIntent.
     */
    public static final int REQUEST_CODE = 1;
    /**
     * Preference key holding the current notification id; 0 means none is stored.
     */
    public static final String NOTIFICATION_PREF_KEY = "unified_pin_notification";
    private final Context context;

    public UnifiedPinNotificationManager(Context context) {
        this.context = context;
        SDKContextHolder.getInstance().getStateManager().registerListener(this);
    }

    /**
     * The text is the formatted message with the app label. No auto-cancel is set, so the
     * notification is removed by reset through its stored id, not by tapping.
     */
    private Notification createNotification() {
        String msg = String.format(context.getString(R.string.awsdk_notification_message),
                SDKLoginSettingsHelper.getAppLabel(context));
        Intent notificationIntent = getNotificationIntent();
        PendingIntent intent = PendingIntent.getActivities(context, REQUEST_CODE,
                new Intent[]{notificationIntent}, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "sdk_framework_sso");
        NotificationHelper.setColorAndIcon(builder, context);
        builder.setContentTitle(context.getString(R.string.awsdk_notification_title))
                .setContentText(msg)
                .setOnlyAlertOnce(true)
                .setContentIntent(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper channelHelper = new NotificationChannelHelper(context);
            channelHelper.createChannel(
                    "sdk_framework_sso",
                    context.getString(R.string.awsdk_sso_notification_channel_name),
                    context.getString(R.string.awsdk_sso_notification_channel_des),
                    NotificationManager.IMPORTANCE_DEFAULT);
        }

        return builder.build();
    }

    /**
     * Both bounds are inclusive: for 150000 and 200000, nextInt(50001) gives 0 to 50000, shifted
     * to 150000 to 200000. Equal or reversed bounds throw IllegalArgumentException.
     */
    private static int randomInRange(final int min, final int max) {
        if (min >= max)
            throw new IllegalArgumentException("max must be greater than min");
        Random r = new Random();
        return r.nextInt(max - min + 1) + min;
    }

    private Intent getNotificationIntent() {
        return ((UnifiedPinComponent) context.getApplicationContext()).getLaunchIntent();
    }

    private UnifiedPinController getUnifiedPinStore() {
        return ((UnifiedPinComponent) context.getApplicationContext()).getPinController();
    }

    @SuppressLint("CommitPrefEdits")
    private void clearSavedNotificationId() {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        // 0 is the value getAttemptsOrNull maps to null, so this marks that no notification is
        // stored.
        editor.putInt(NOTIFICATION_PREF_KEY, 0);
        editor.commit();
    }

    @SuppressLint("CommitPrefEdits")
    private void saveNotificationId(int id) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(NOTIFICATION_PREF_KEY, id);
        editor.commit();
    }

    /**
     * Only a stored positive id is cancelled and cleared; with nothing stored this does nothing.
     */
    @Override
    public synchronized void reset() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Integer lastNotifyId = getAttemptsOrNull();
        if (lastNotifyId != null && lastNotifyId > 0) {
            String msg = "PBE: cancelNotifyInput " + lastNotifyId;
            manager.cancel(lastNotifyId);
            clearSavedNotificationId();
        }
    }

    @Override
    public void onStateChanged(SDKContext.State state) {
        // Any state other than IDLE clears the stored notification.
        if (state != SDKContext.State.IDLE) {
            reset();
        }
    }

    @Override
    public synchronized Integer getAttemptsOrNull() {
        int id = getPreferences().getInt(NOTIFICATION_PREF_KEY, 0);
        return (id == 0) ? null : id;
    }

    @Override
    public synchronized int getAttempts() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // reset runs first, so at most one id is stored and only the newest posted notification of
        // this instance remains.
        reset();

        int noficationId;
        // Both ranges start above 0, so a stored id is never mistaken for the empty value.
        if (getUnifiedPinStore().isInitialized()) {
            noficationId = randomInRange(150000, 200000);
            manager.notify(noficationId, createNotification());
            saveNotificationId(noficationId);
        } else {
            // When the controller is not initialized, an id is stored and returned but nothing is
            // posted.
            noficationId = randomInRange(5000, 150000);
            saveNotificationId(noficationId);
        }

        return noficationId;
    }

    /**
     * Protected, so a subclass can supply another preferences store.
     */
    protected SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
