/*
 * Describes the per-app data usage table. It inherits its column names from the contract interface
 * and builds its CREATE statement and selection strings from them. It also holds a content URI
 * that callers must set through setContentUri before reading CONTENT_URI.
 */
package com.lanrilor.storage.database;

import android.net.Uri;

public class PerAppDataUsageTable implements PerAppDataUsageContract.PerAppDataUsageColumns {

    public static Uri CONTENT_URI;
    public static final String TABLE_NAME = "perAppDataUsageTable";
    public static final String WHERE_BUNDLE_ID = BUNDLE_ID + "=?"; // for finding a row with matching bundleId
    /**
     * Takes two selection arguments in order: the bundle ID, then the data sent status.
     */
    public static final String WHERE_BUNDLE_AND_DATA_SENT_STATUS = BUNDLE_ID + "=?" + " and " + DATA_SENT_STATUS + "=?"; // for finding a row with matching bundleId and data sent status
    public static final String CREATE_TABLE_SQL = "create table " + TABLE_NAME + "(" +
            _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            DATE_TIME + " TEXT NOT NULL, " +
            BUNDLE_ID + " TEXT NOT NULL, " +
            TOTAL_DATA_USAGE + " NUMERIC NOT NULL, " +
            WIFI_USAGE + " NUMERIC DEFAULT 0, " +
            CELLULAR_USAGE + " NUMERIC DEFAULT 0," +
            ROAMING_USAGE + " NUMERIC DEFAULT 0," +
            DATA_SENT_STATUS + " TEXT NOT NULL);";

    public static void setContentUri(Uri contentUriVal) {
        CONTENT_URI = contentUriVal;
    }

}
