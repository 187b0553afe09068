/*
 * Describes the temporary per-app data usage table, built from the temp column interface. Its
 * CREATE statement and bundle ID selection follow the main table, and CONTENT_URI stays null until
 * setContentUri is called.
 */
package com.lanrilor.storage.database;

import android.net.Uri;

public class PerAppDataUsageTempTable implements PerAppDataUsageContract.PerAppDataUsageTempColumns {

    public static Uri CONTENT_URI;
    public static final String TABLE_NAME = "perAppDataUsageTempTable";
    public static final String WHERE_BUNDLE_ID = BUNDLE_ID + "=?"; // for finding a row with matching bundleId
    public static final String CREATE_TABLE_SQL = "create table " + TABLE_NAME + "(" +
            _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            DATE_TIME + " TEXT NOT NULL, " +
            BUNDLE_ID + " TEXT NOT NULL, " +
            TOTAL_DATA_USAGE + " NUMERIC NOT NULL, " +
            WIFI_USAGE + " NUMERIC DEFAULT 0, " +
            CELLULAR_USAGE + " NUMERIC DEFAULT 0," +
            ROAMING_USAGE + " NUMERIC DEFAULT 0);";

    /**
     * Overwrites the shared static URI for every user of this class.
     */
    public static void setContentUri(Uri contentUriVal) {
        CONTENT_URI = contentUriVal;
    }

}
