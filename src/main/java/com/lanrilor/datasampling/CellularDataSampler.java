package com.lanrilor.datasampling;

import android.content.ContentValues;
import android.content.Context;

public class CellularDataSampler extends DataUsageSampler {

    public CellularDataSampler(Context context) {
        super(context);
    }

    /**
     * Update the cellular usage with the difference from the last known total usage. Don't touch the other values.
     *
     * @param bundleId application id
     * @param values   values to be saved
     * @param total    total usage
     * @return contentvalues
     */
    @Override
    protected ContentValues applyUsage(String bundleId, ContentValues values, long total) {
        // The previous total is read before recordUsage overwrites it. The whole delta since the
        // last sample is credited to cellular.
        long currentTotal = getTotalUsage(bundleId);
        long cellular_usage = getUsageBreakdown(bundleId)[1];
        cellular_usage += (total - currentTotal);
        values.put("cellularUsage", cellular_usage);
        return values;
    }
}
