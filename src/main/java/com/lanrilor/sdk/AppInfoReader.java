/*
 * Reads the calling app's own manifest meta-data through the package manager and returns it as a
 * Bundle that is never null. It also offers a boolean lookup built on that read. The public string
 * constants name keys that can be looked up in that bundle.
 */
package com.lanrilor.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lanrilor.util.LanriLorLog;

/**
 * The class which returns the application meta data
 */
public final class AppInfoReader {
    public static final String CERT_PINNING_STRICT = "com.lanrilor.certpinning.strict";
    public static final String CERT_PINNING_DISABLED = "com.lanrilor.certpinning.disabled";
    public static final String POLICY_SIGNING = "policySigning";

    public static final String COMMON_IDENTITY = "commonIdentity";
    public static final String MIXPANEL = "mixpanel";
    public static final String KEY_DESTRUCTION = "keyDestruction";
    public static final String ENABLE_OCSP_FOR_DS = "enableOcspForDS";
    public static final String SAFETY_NET_API_KEY = "safetyNetApiKey";
    public static final String ENABLE_TUNNEL_SDK = "enableTunnelSDK";
    public static final String ENABLE_APP_SUPPORTED = "enableAppSupported";

    private static final String LOG_TAG = "AppInfoReader";

    private AppInfoReader() {
        // prevent instantiation
    }

    /**
     * Gets the application meta data
     *
     * @param context the application context
     * @return the meta data
     */
    public static Bundle getAppMetaData(Context context) {
        Bundle metaData = null;
        try {
            // The lookup is for the app's own package name, so a NameNotFoundException is only
            // logged and the method falls through to the empty-bundle fallback below.
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            LanriLorLog.error(LOG_TAG, "error while getting app meta data");
        }
        if (metaData == null) {
            // This covers both a failed lookup and an app with no meta-data; the result may then
            // be the shared Bundle.EMPTY, so callers should not write into it.
            metaData = Bundle.EMPTY;
        }
        return metaData;
    }

    public static boolean getBooleanMetaData(Context context, String key) {
        Bundle bundle = getAppMetaData(context);
        // A key that is missing, or holds something other than a boolean, yields false, which is
        // Bundle's default.
        return bundle.getBoolean(key);
    }
}
