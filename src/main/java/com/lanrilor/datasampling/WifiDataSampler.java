package com.lanrilor.datasampling;

import android.content.ContentValues;
import android.content.Context;

public class WifiDataSampler extends DataUsageSampler {

    public WifiDataSampler(Context context) {
        super(context);
    }

    /**
     * Update the wifi usage with the difference from the last known total usage. Don't touch the other values.
     *
     * @param bundleId application id
     * @param values   values to be saved
     * @param total    total usage
     * @return values
     */
    @Override
    protected ContentValues applyUsage(String bundleId, ContentValues values, long total) {
        // For example, a stored total of 5000, stored wifi of 200 and a new total of 5800 give
        // wifi 1000.
        long currentTotal = getTotalUsage(bundleId);
        long wifi_usage = getUsageBreakdown(bundleId)[0];
        wifi_usage += (total - currentTotal);
        values.put("wifiUsage", wifi_usage);
        return values;
    }
}
