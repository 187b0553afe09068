/*
 * Sends broadcast requests for a package's managed configuration or for the management status, and
 * turns incoming configuration and status broadcasts into calls on two abstract callbacks that a
 * subclass implements. The request methods are static and need only a Context. Replies arrive in
 * onReceive, which picks the callback by the intent's action.
 */
package com.lanrilor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class ManagedAppInfoReceiver extends BroadcastReceiver {

    private static final String CONFIG_PACKAGE_EXTRA =
            "com.lanrilor.android.MANAGED_APP_CONFIG_PACKAGE_EXTRA";

    private static final String CONFIG_REQUEST_ACTION =
            "com.lanrilor.android.MANAGED_APP_CONFIG_REQUEST";

    private static final String STATUS_REQUEST_ACTION =
            "com.lanrilor.android.MANAGED_APP_STATUS_REQUEST";

    protected static final String CONFIG_ACTION =
            "com.lanrilor.android.MANAGEMENT_CONFIG_ACTION";

    protected static final String STATUS_ACTION =
            "com.lanrilor.android.MANAGEMENT_STATUS_ACTION";

    protected static final String CONFIG_EXTRA =
            "managed_configuration";

    protected static final String STATUS_CHANGE_EXTRA =
            "management_status_change";

    public static void requestAppConfig(Context context, String packageName) {
        // The intent names no component, so it reaches whichever receivers are registered for the
        // request action; the package name goes in an extra and is also used as the log tag.
        Intent intent = new Intent();
        intent.setAction(CONFIG_REQUEST_ACTION);
        intent.putExtra(CONFIG_PACKAGE_EXTRA, packageName);
        context.sendBroadcast(intent);
        Log.d(packageName, "Sending request for app config.");
    }

    public static void requestManagementStatus(Context context) {
        Intent intent = new Intent();
        intent.setAction(STATUS_REQUEST_ACTION);
        context.sendBroadcast(intent);
        Log.d("AW_SDK", "Sending request for app management status.");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions other than the two handled here are ignored, and neither callback runs.
        if (intent.getAction().contentEquals(CONFIG_ACTION)) {
            // A missing extra gives a null config, which is passed to the subclass unchanged.
            String config = intent.getStringExtra(CONFIG_EXTRA);
            onConfigChanged(context, config);
        } else if (intent.getAction().contentEquals(STATUS_ACTION)) {
            // A missing status extra is reported as false.
            boolean status = intent.getBooleanExtra(STATUS_CHANGE_EXTRA, false);
            onStatusChanged(context, status);
        }
    }

    protected abstract void onConfigChanged(Context context, String config);
    protected abstract void onStatusChanged(Context context, boolean status);
}
