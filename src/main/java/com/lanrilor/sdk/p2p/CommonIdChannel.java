package com.lanrilor.sdk.p2p;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.lanrilor.sdk.context.SDKContextHolder;

import java.util.concurrent.TimeUnit;

/**
 * Enables Analytics Common Identity sync among SDK apps
 */
public class CommonIdChannel extends AbstractP2PChannel {
    public static final String ANALYTICS_NAME = "AnalyticsCommonIDChannel";
    private static final String DEFAULT_ID = "CommonIDChannel";

    public CommonIdChannel(Context sdkContext) {
        super(sdkContext, Looper.getMainLooper());
    }

    /**
     * @return The identifier for the {@link CommonIdChannel channel} implementation
     */
    public static String getDefaultId() {
        return DEFAULT_ID;
    }

    private SharedPreferences getPrefs() {

        return SDKContextHolder.getInstance().getConsolePreferences();
    }

    @Override
    protected boolean shouldAcceptMerge(Bundle otherData, Bundle localSourceData) {
        return true;
    }



    @Override
    public String getId() {
        return getDefaultId();
    }

    @Override
    public String getName() {
        return ANALYTICS_NAME;
    }

    /**
     * Missing values are sent as empty strings.
     */
    @Override
    public Bundle fetchLocalData(int timeout, TimeUnit unit) {
        final Bundle b = new Bundle();

        b.putString("Analytics Common Identity", getPrefs().getString("Analytics Common Identity", ""));

        b.putString("opdata_uuid",getPrefs().getString("opdata_uuid", ""));
        return b;
    }


    /**
     * Saves the Analytics Common Identity values received from a peer
     *
     * @see AbstractP2PChannel#mergeData(ComponentName, Bundle, int)
     */
    @Override
    public boolean saveMergedData(Bundle otherData) {

        if (otherData == null) {
            return false;
        }

        // Missing or empty values leave the local values as they are. It always returns
        // true, so every merge triggers a relay push.
        String analyticsCommonIdentifier = otherData.getString("Analytics Common Identity","");

        String piwikID = otherData.getString("opdata_uuid","");

        if (!TextUtils.isEmpty(analyticsCommonIdentifier)) {
            getPrefs().edit().putString("Analytics Common Identity", analyticsCommonIdentifier).apply();
        }
        if (!TextUtils.isEmpty(piwikID)) {
            getPrefs().edit().putString("opdata_uuid", piwikID).apply();
        }
        return true;
    }

    @Override
    public boolean requiresSdkInit() {
        return false;
    }
}
