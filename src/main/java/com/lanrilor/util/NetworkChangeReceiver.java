package com.lanrilor.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Rebroadcasts connectivity changes to NetworkUtils listeners and then refreshes
 * NetworkAccessState, both using the application context.
 */
public class NetworkChangeReceiver extends BroadcastReceiver
{
    /**
     * Refreshes the network state when a network change broadcast is received.
     *
     * @param context the context that executes this BroadcastReceiver
     * @param intent the intent associated with this BroadcastReceiver
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Context appContext = context.getApplicationContext();
        NetworkUtils.notifyListeners(appContext);
        NetworkAccessState.refreshNetworkAccess(appContext);
    }
}
