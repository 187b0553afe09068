/*
 * Refreshes the SDK's notification channels when the device locale changes, so their names and
 * descriptions follow the new language.
 */
package com.lanrilor.sdk.p2p;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lanrilor.sdk.NotificationChannelHelper;
import com.lanrilor.sdk.resources.R;

public class P2PReceiverV2 extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Notification channels exist only on Android O and later, hence the version check
        // alongside the action.
        if(Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannelHelper helper = new NotificationChannelHelper(context);

            // These ids must match the ones the channels were created with, or the lookups below
            // find nothing.
            final String SDKNotificationChannelSSO = "sdk_framework_sso";
            final String SDKNotificationChannelAdmin = "sdk_framework_admin";

            // Each channel is recreated only if it already exists; creating a channel with an
            // existing id updates its name and description, so no new channel appears.
            if(helper.getNotificationManager().getNotificationChannel(SDKNotificationChannelSSO) != null) {
                helper.createChannel(SDKNotificationChannelSSO, context.getString(R.string.awsdk_sso_notification_channel_name),
                        context.getString(com.lanrilor.core.R.string.awsdk_sso_notification_channel_des),
                        NotificationManager.IMPORTANCE_DEFAULT);
            }
            if(helper.getNotificationManager().getNotificationChannel(SDKNotificationChannelAdmin) != null) {
                helper.createChannel(SDKNotificationChannelAdmin, context.getString(com.lanrilor.core.R.string.awsdk_admin_notification_channel_name),
                        context.getString(com.lanrilor.core.R.string.awsdk_admin_notification_channel_des),
                        NotificationManager.IMPORTANCE_DEFAULT);
            }
        }
    }
}
