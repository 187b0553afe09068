package com.lanrilor.datasampling;

import android.content.ContentValues;
import android.content.Context;

public class RoamingDataSampler extends DataUsageSampler {

    public RoamingDataSampler(Context context) {
        super(context);
    }

    /**
     * Update the roaming usage with the difference from the last known total usage. Don't touch the other values.
     *
     * @param bundleId application id
     * @param values   values to be saved
     * @param total    total data used
     * @return values
     */
    @Override
    protected ContentValues applyUsage(String bundleId, ContentValues values, long total) {
        long currentTotal = getTotalUsage(bundleId);
        long roaming_usage = getUsageBreakdown(bundleId)[2];
        // The previous total is read before it is overwritten. The whole delta since the last
        // sample is credited to roaming.
        roaming_usage += (total - currentTotal);
        values.put("roamingUsage", roaming_usage);
        return values;
    }
}
