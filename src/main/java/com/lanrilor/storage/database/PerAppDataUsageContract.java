/*
 * Groups the column name constants for the per-app data usage tables. Each nested interface
 * extends BaseColumns, so classes that implement it also inherit _ID and _COUNT.
 */
package com.lanrilor.storage.database;

import android.provider.BaseColumns;

public abstract class PerAppDataUsageContract {

    public interface PerAppDataUsageColumns extends BaseColumns {
        String DATE_TIME = "dateTime";
        String BUNDLE_ID = "bundleID";
        String TOTAL_DATA_USAGE = "totalDataUsage";
        String WIFI_USAGE = "wifiUsage";
        String CELLULAR_USAGE = "cellularUsage";
        String ROAMING_USAGE = "roamingUsage";
        String DATA_SENT_STATUS = "dataSentStatus";
    }

    /**
     * Declares the same seven names as the interface above, so changing a value in one does not
     * change the other.
     */
    public interface PerAppDataUsageTempColumns extends BaseColumns {
        String DATE_TIME = "dateTime";
        String BUNDLE_ID = "bundleID";
        String TOTAL_DATA_USAGE = "totalDataUsage";
        String WIFI_USAGE = "wifiUsage";
        String CELLULAR_USAGE = "cellularUsage";
        String ROAMING_USAGE = "roamingUsage";
        String DATA_SENT_STATUS = "dataSentStatus";
    }
}
