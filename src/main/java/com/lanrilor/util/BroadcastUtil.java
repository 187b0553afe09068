package com.lanrilor.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * This class is used to broadcast intents to the provided action.
 */
public class BroadcastUtil
{
    private static final String BROADCAST_TAG = "SDK Broadcast";

    /**
     * This method returns the list of package names which contains the receivers of the action provided in the
     * context which is passed as an argument.
     *
     * @return list of receiver packages
     */
    public static List<String> getReceiverPackages(Context context, String action)
    {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(action, null);
        List<String> activityList = new ArrayList<>();
        // queryBroadcastReceivers matches on the action only. Flags of 0 apply no extra filtering.
        List<ResolveInfo> list = pm.queryBroadcastReceivers(intent, 0);
        if (list == null)
        {
            Log.w(BROADCAST_TAG, "No application can resolve the action");
            return activityList;
        }
        for (ResolveInfo info : list)
        {
            // Entries without application info or a package name are skipped, so the list holds
            // only non-null package names. The same package can appear more than once.
            if(info != null && info.activityInfo != null && info.activityInfo.applicationInfo != null)
            {
                String packageName = info.activityInfo.applicationInfo.packageName;
                if(packageName == null)
                {
                    continue;
                }
                activityList.add(packageName);
            }
        }
        return activityList;
    }

    /**
     * This method is used to broadcast an intent to all the packages which have receivers for the action present
     * in the intent.
     */
    public static void broadcastToAll(Context context, Intent intent)
    {
        // Without an action, no receivers can be looked up, so nothing is sent.
        if(intent == null || intent.getAction() == null)
        {
            Log.e(BROADCAST_TAG, "Unable to send broadcast with null intent or null action");
            return;
        }
        List<String> packages = getReceiverPackages(context, intent.getAction());
        for (String possibleReceiver : new LinkedHashSet<>(packages))
        {
            // Each send is made explicit to one package. The same intent object is changed in
            // place and ends up pointing at the last package.
            intent.setPackage(possibleReceiver);
            context.sendBroadcast(intent);
        }
    }
}
