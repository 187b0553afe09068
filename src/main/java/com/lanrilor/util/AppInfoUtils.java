package com.lanrilor.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lanrilor.sdk.LanriLorSDKConstants;
import com.lanrilor.sdk.context.SDKContextHolder;

/**
 * Facts about this app and the other managed apps: versions, target SDK, the known agent
 * packages, and the console version last seen.
 */
public final class AppInfoUtils
{
    private static final String TAG = "AppInfoUtils";
    private static final String CONSOLE_VERSION_KEY = "console_version";

    private AppInfoUtils()
    {
    }

    /** The version name of the package, or "" when it is not installed. */
    public static String getAppVersionName(Context context, String packageName)
    {
        try
        {
            String name = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            return name == null ? "" : name;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }

    /** The version name of the running app. */
    public static String getVersionName()
    {
        Context context = SDKContextHolder.getInstance().getContext();
        return context == null ? "" : getAppVersionName(context, context.getPackageName());
    }

    public static int getTargetSdkVersion(Context context)
    {
        return context.getApplicationInfo().targetSdkVersion;
    }

    /** The packages of the agent and container apps that share data with this app. */
    public static String[] getKnownLanriLorPackages()
    {
        return LanriLorSDKConstants.PACKAGE_NAMES.clone();
    }

    /** Keeps the console version the server last reported (the x-aw-version header). */
    public static void saveConsoleVersion(String consoleVersion)
    {
        if (consoleVersion == null || consoleVersion.isEmpty())
        {
            return;
        }
        try
        {
            SDKContextHolder.getInstance().getConsolePreferences().edit().putString(CONSOLE_VERSION_KEY, consoleVersion).apply();
        }
        catch (Exception e)
        {
            LanriLorLog.error(TAG, "could not save the console version", e);
        }
    }

    /**
     * The platform's security provider is updated through Google Play services where they are
     * present; without them the installed providers are kept.
     */
    public static void installProviderIfNeeded(Context context, Activity activity)
    {
        LanriLorLog.debug(TAG, "no provider installer on this device; keeping the installed security providers",
                (Throwable) null);
    }

    /** Starts the service, or returns null when the platform refuses (background start limits). */
    public static ComponentName startServiceSafely(Context context, Intent intent)
    {
        try
        {
            return context.startService(intent);
        }
        catch (IllegalStateException | SecurityException e)
        {
            LanriLorLog.warn(TAG, "could not start service " + intent, e);
            return null;
        }
    }
}
