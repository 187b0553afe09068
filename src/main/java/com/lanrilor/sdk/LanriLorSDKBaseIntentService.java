/*
 * Offers static helpers that either queue work through JobIntentService or start a named service
 * directly. It also provides an IntentService handler that processes one intent at a time on a
 * worker thread. From Android O on, the handler runs in the foreground for each intent, with a
 * notification built from the app's icon and label, and removes it afterwards. The only request it
 * acts on is a clear-app-data message whose need flag is true. For that request it logs the reason
 * and clears all SDK and app state through the context holder's clear action.
 */
package com.lanrilor.sdk;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.JobIntentService;

import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.LanriLorLog;

/**
 * Base of the service each SDK app declares as ${applicationId}.LanriLorSDKIntentService. It
 * carries out the requests {@link LanriLorSDKServiceIntentHelper} sends, such as clearing the
 * app's data; started in the foreground from Android O on, it shows a notification while it works.
 */
public abstract class LanriLorSDKBaseIntentService extends IntentService {
    private static final String TAG = "LanriLorSDKIntentService";
    /**
     * Every enqueueServiceWork call uses this one job id; JobIntentService requires the same id
     * for all work sent to a given service class.
     */
    private static final int JOB_ID = 0x5d4b;
    private static final int FOREGROUND_NOTIFICATION_ID = 0x5d4b;
    private static final String ADMIN_CHANNEL_ID = "sdk_framework_admin";

    protected LanriLorSDKBaseIntentService() {
        super(TAG);
    }

    public static void enqueueIntentService(Context context, Intent intent, Class<?> serviceClass) {
        enqueueServiceWork(context, intent, serviceClass);
    }

    public static void enqueueServiceWork(Context context, Intent intent, Class<?> serviceClass) {
        JobIntentService.enqueueWork(context.getApplicationContext(), serviceClass, JOB_ID, intent);
    }

    public static void startServiceIntent(Context context, Intent intent, String serviceClassName) {
        // The class is looked up by name in the caller's own package, so that package must declare
        // the service.
        intent.setClassName(context, serviceClassName);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing, not even show the foreground notification.
        if (intent == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The notification goes on the admin channel id and shows the app's own icon and label
            // while this intent is handled.
            startForeground(FOREGROUND_NOTIFICATION_ID, new Notification.Builder(this, ADMIN_CHANNEL_ID)
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                    .build());
        }
        String messageType = intent.getStringExtra(LanriLorSDKConstants.EXTRA_MESSAGE_TYPE);
        if (LanriLorSDKConstants.EXTRA_CLEAR_APP_DATA.equals(messageType)
                && intent.getBooleanExtra(LanriLorSDKConstants.EXTRA_NEED_CLEAR_APP_DATA, false)) {
            Object reason = intent.getSerializableExtra(LanriLorSDKConstants.EXTRA_CLEAR_APP_REQUEST_CODE);
            LanriLorLog.warn(LanriLorSDKConstants.CLEAR_APP_LOG_TAG, "clearing app data, reason " + reason);
            SDKContextHolder.getInstance().getClearAction().clear(SDKClearAction.Type.ALL);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the notification once the intent is done.
            stopForeground(true);
        }
    }

}
