package com.lanrilor.sdk.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class P2PReceiverV2Test {

    @Test
    public void localeChangeRelabelsExistingSdkChannelsOnly() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("sdk_framework_sso", "old sso", NotificationManager.IMPORTANCE_DEFAULT));

        context.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        NotificationChannel sso = manager.getNotificationChannel("sdk_framework_sso");
        assertEquals(context.getString(com.lanrilor.sdk.resources.R.string.awsdk_sso_notification_channel_name), sso.getName());
        assertEquals(context.getString(com.lanrilor.core.R.string.awsdk_sso_notification_channel_des), sso.getDescription());
        assertNull(manager.getNotificationChannel("sdk_framework_admin"));
    }
}
