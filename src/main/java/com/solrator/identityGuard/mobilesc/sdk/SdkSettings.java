package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;

/**
 * What the SDK's foreground services show in their notification: the hosting application's
 * package, icon and label. Filled from the application's context when the SDK is initialized.
 */
public final class SdkSettings {

    private static final SdkSettings INSTANCE = new SdkSettings();

    private String appPackageName;
    private int notificationIcon = android.R.drawable.stat_sys_data_bluetooth;
    private String notificationTitle;
    private String notificationText;

    private SdkSettings() {
    }

    public static SdkSettings getInstance() {
        return INSTANCE;
    }

    static void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        INSTANCE.appPackageName = app.getPackageName();
        if (app.getApplicationInfo().icon != 0) {
            INSTANCE.notificationIcon = app.getApplicationInfo().icon;
        }
        INSTANCE.notificationTitle = String.valueOf(app.getApplicationInfo().loadLabel(app.getPackageManager()));
        INSTANCE.notificationText = "Smart credential service running";
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public int getNotificationIcon() {
        return notificationIcon;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public String getNotificationText() {
        return notificationText;
    }
}
