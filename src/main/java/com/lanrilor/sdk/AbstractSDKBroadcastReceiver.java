package com.lanrilor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the SDK's broadcast receivers; tells the application's own receivers about SDK events.
 */
public abstract class AbstractSDKBroadcastReceiver extends BroadcastReceiver {

    /**
     * Sends the anchor-app-upgraded broadcast to this application only.
     */
    public static void onAnchorAppUpgrade(Context context) {
        Intent intent = new Intent(LanriLorSDKConstants.ACTION_ANCHORAPP_UPGRADED);
        intent.setPackage(context.getPackageName());
        intent.putExtra(LanriLorSDKConstants.EXTRA_IS_ANCHORAPP_UPGRADE, true);
        context.sendBroadcast(intent);
    }
}
