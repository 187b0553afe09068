/*
 * Keeps per-app traffic counters in two content-provider tables: a temp table holding each
 * bundle's last seen cumulative byte count plus Wi-Fi, cellular and roaming deltas since the last
 * rollover, and a main table of ACTIVE and PENDING records. recordAppUsage reads TrafficStats for
 * each app and lets the subclass's applyUsage add the growth since the stored total to one network
 * column. rollOverUsage then adds those deltas into the bundle's ACTIVE record, zeroes the temp
 * deltas while keeping the totals, and resets the stored network mode. Day changes move records to
 * PENDING, which the upload task deletes after a successful send.
 */
package com.lanrilor.datasampling;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.TrafficStats;
import android.net.Uri;

import com.lanrilor.storage.database.PerAppDataUsageTable;
import com.lanrilor.storage.database.PerAppDataUsageTempTable;
import com.lanrilor.util.LanriLorLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/*
*
* Samples network data and saves its value in the database.
* The values are added to existing records
*
* */
public abstract class DataUsageSampler {

    /**
     * Built from the SDK default preferences, so SDKContextHolder must already be configured when
     * a sampler is constructed.
     */
    private SamplingPreferences preferences;
    private Context context;

    protected DataUsageSampler(Context context) {
        this.context = context;
        this.preferences = new SamplingPreferences(context);
    }

    /**
     * Marks every row of the main table pending, whatever its bundle or status; sampleAll calls it
     * last so the records just rolled over become ready for upload.
     */
    private void markAllPending(Context context) {
        ContentValues values = new ContentValues();
        values.put("dataSentStatus", SamplingPreferences.STATUS_PENDING);
        context.getContentResolver().update(PerAppDataUsageTable.CONTENT_URI, values, null, null);
    }

    /*
    Marks all records pending if the day of the month has changed since the last sample
    */
    private boolean resetOnPeriodChange() {
        // The stored time is written by rollOverUsage in the getCurrentDateTime pattern; when it
        // is absent nothing is reset.
        String lastBillingTime = preferences.getLastSampleTime();
        if (lastBillingTime != null) {
            // Parses the text from the last dash up to the following space, which is the
            // day-of-month field including its leading dash; only equality is tested afterwards,
            // so the sign does not matter.
            int lastBillingDate = Integer.parseInt(lastBillingTime.substring((lastBillingTime.lastIndexOf('-')), lastBillingTime.indexOf(' ', lastBillingTime.lastIndexOf('-'))));
            String currentDateTime = getCurrentDateTime();
            // Cuts the current time at the stored string's dash offset, which works because both
            // strings share the same fixed-width pattern.
            int currentDate = Integer.parseInt(currentDateTime.substring(lastBillingTime.lastIndexOf('-'), currentDateTime.indexOf(' ', lastBillingTime.lastIndexOf('-'))));

            // A different day number returns true, and recordAppUsage then rolls the temp counters
            // over.
            if (currentDate != lastBillingDate) {
                ContentValues values = new ContentValues();
                values.put("dataSentStatus", SamplingPreferences.STATUS_PENDING);
                context.getContentResolver().update(PerAppDataUsageTable.CONTENT_URI, values, null, null);
                return true;
            }
        }
        return false;
    }

    private ContentValues buildUsageValues(long totalUsage, long wifi, long cellular, long roaming) {
        ContentValues values = new ContentValues();
        values.put("totalDataUsage", totalUsage);
        values.put("wifiUsage", wifi);
        values.put("cellularUsage", cellular);
        values.put("roamingUsage", roaming);
        // Stamps the merge time, so an ACTIVE record's dateTime shows its last update, which
        // markStaleRecordsPending compares with today.
        values.put("dateTime", getCurrentDateTime());
        return values;
    }

    /**
     * Returns null when the package is not installed or the lookup fails for any reason;
     * recordAppUsage skips such bundles.
     */
    private ApplicationInfo getAppInfo(Context context, String bundleId) {
        ApplicationInfo package_info = null;
        try {
            package_info = (context.getPackageManager()).getApplicationInfo(bundleId, 0);
        } catch (Exception ignored) {
        }
        return package_info;
    }

    /**
     * Returns a cursor already positioned on the first matching row, or null; the caller owns it
     * and must close it.
     */
    private Cursor findActiveRecord(Context context, String bundleId) {
        Cursor cursor = context.getContentResolver().query(PerAppDataUsageTable.CONTENT_URI, null, "bundleID=? and dataSentStatus=?", new String[]{bundleId, SamplingPreferences.STATUS_ACTIVE}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) return cursor;
            cursor.close();
        }
        return null;
    }

    /**
     * Cumulative bytes received plus sent by the uid as counted by TrafficStats, not an amount for
     * one interval; applyUsage turns it into a delta.
     */
    private long getUidTraffic(int uid) {
        return (TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid));
    }

    /**
     * Used when a bundle has no ACTIVE row yet: copies the temp row's four counters into a new
     * ACTIVE row stamped with the current time.
     */
    private void insertActiveRecord(Cursor cursor) {
        long total = cursor.getLong(cursor.getColumnIndex("totalDataUsage"));
        long wifi = cursor.getLong(cursor.getColumnIndex("wifiUsage"));
        long cell = cursor.getLong(cursor.getColumnIndex("cellularUsage"));
        long roam = cursor.getLong(cursor.getColumnIndex("roamingUsage"));
        ContentValues values = new ContentValues();
        values.put("totalDataUsage", total);
        values.put("wifiUsage", wifi);
        values.put("cellularUsage", cell);
        values.put("roamingUsage", roam);
        values.put("dateTime", getCurrentDateTime());
        values.put("bundleID", cursor.getString(cursor.getColumnIndex("bundleID")));
        values.put("dataSentStatus", SamplingPreferences.STATUS_ACTIVE);
        context.getContentResolver().insert(PerAppDataUsageTable.CONTENT_URI, values);
    }

    /**
     * Only the ACTIVE cursor opened here is closed; the temp-table cursor belongs to
     * rollOverUsage.
     */
    private void processRecord(Context context, Cursor cursor) {
        String bundleId = cursor.getString(cursor.getColumnIndex("bundleID"));
        Cursor active = null;
        try {
            active = findActiveRecord(context, bundleId);
            if (active != null) {
                mergeActiveRecord(cursor, active, bundleId);
            } else {
                insertActiveRecord(cursor);
            }
        } finally {
            if (active != null) {
                active.close();
            }
        }
    }

    /**
     * Always inserts, unlike upsertUsage, storing only the baseline total with no per-network
     * columns.
     */
    private void insertTotalUsage(String bundleId, long totalUsage) {
        ContentValues values = new ContentValues();
        values.put("totalDataUsage", totalUsage);
        values.put("bundleID", bundleId);
        values.put("dateTime", getCurrentDateTime());
        context.getContentResolver().insert(PerAppDataUsageTempTable.CONTENT_URI, values);
    }

    private void recordUsage(String bundleId, long totalUsage) {
        ContentValues values = new ContentValues();
        values.put("dateTime", getCurrentDateTime());
        values.put("bundleID", bundleId);
        values.put("totalDataUsage", totalUsage);
        // applyUsage must run before upsertUsage because it reads the old stored total to compute
        // the delta; after the upsert the stored total equals the new one and the delta would be
        // zero.
        values = applyUsage(bundleId, values, totalUsage);
        upsertUsage(values);
    }

    private void upsertUsage(ContentValues values) {
        // Updates every temp row for the bundle if any exists, otherwise inserts one.
        if (hasRecord((String) values.get("bundleID"))) {
            updateRows(PerAppDataUsageTempTable.CONTENT_URI, values, "bundleID=?", new String[]{values.getAsString("bundleID")});
        } else {
            context.getContentResolver().insert(PerAppDataUsageTempTable.CONTENT_URI, values);
        }
    }

    private void refreshNetworkMode() {
        // Stores the connection type seen now, so the next createSampler call picks the sampler
        // for the current connection.
        preferences.saveNetworkMode(context);
    }

    private void mergeActiveRecord(Cursor cursor, Cursor active, String bundleId) {
        // Adds the temp values to the ACTIVE counters, totals included; for example temp Wi-Fi 300
        // plus active Wi-Fi 1200 stores 1500.
        long total = cursor.getLong(cursor.getColumnIndex("totalDataUsage")) + active.getLong(active.getColumnIndex("totalDataUsage"));
        long wifi = cursor.getLong(cursor.getColumnIndex("wifiUsage")) + active.getLong(active.getColumnIndex("wifiUsage"));
        long cell = cursor.getLong(cursor.getColumnIndex("cellularUsage")) + active.getLong(active.getColumnIndex("cellularUsage"));
        long roam = cursor.getLong(cursor.getColumnIndex("roamingUsage")) + active.getLong(active.getColumnIndex("roamingUsage"));
        ContentValues values = buildUsageValues(total, wifi, cell, roam);
        updateRows(PerAppDataUsageTable.CONTENT_URI, values, "bundleID=? and dataSentStatus=?", new String[]{bundleId, SamplingPreferences.STATUS_ACTIVE});
    }

    private void updateRows(Uri uri, ContentValues values, String selection, String[] args) {
        context.getContentResolver().update(uri, values, selection, args);
    }

    /**
     * recordAppUsage may itself roll over on a day change before the explicit rollOverUsage here;
     * markAllPending then flags every main-table row for upload.
     */
    public void sampleAll(List<String> bundleIds, Context context) {
        recordAppUsage(bundleIds);
        rollOverUsage(context);
        markAllPending(context);
    }

    /**
     * Subclasses add totalUsage minus the stored total to one network column: a stored total of
     * 1000, stored Wi-Fi of 400 and a new total of 1500 give Wi-Fi 900 in the Wi-Fi sampler.
     */
    protected abstract ContentValues applyUsage(String bundleId, ContentValues values, long totalUsage);

    /**
     * True when the temp table has at least one row for the bundle.
     */
    protected boolean hasRecord(String bundleId) {
        Cursor cursor = context.getContentResolver().query(PerAppDataUsageTempTable.CONTENT_URI, null, "bundleID=?", new String[]{bundleId}, null);
        try {
            if (cursor.getCount() == 0) {
                return false;
            } else {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Walks every ACTIVE row and, when its dateTime day differs from today, marks all rows of that
     * bundle pending, not only the active one.
     */
    public void markStaleRecordsPending(Context context) {
        Cursor cursor = context.getContentResolver().query(PerAppDataUsageTable.CONTENT_URI, null, "dataSentStatus=?", new String[]{SamplingPreferences.STATUS_ACTIVE}, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String bundleId = cursor.getString(cursor.getColumnIndex("bundleID"));
                        String recordTime = cursor.getString(cursor.getColumnIndex("dateTime"));

                        int recordTimeDate = Integer.parseInt(recordTime.substring(recordTime.lastIndexOf('-'), recordTime.indexOf(' ', recordTime.lastIndexOf('-'))));
                        String currentDateTime = getCurrentDateTime();
                        int currentDate = Integer.parseInt(currentDateTime.substring(recordTime.lastIndexOf('-'), currentDateTime.indexOf(' ', recordTime.lastIndexOf('-'))));

                        if (currentDate != recordTimeDate) {
                            ContentValues values = new ContentValues();
                            values.put("dataSentStatus", SamplingPreferences.STATUS_PENDING);
                            context.getContentResolver().update(PerAppDataUsageTable.CONTENT_URI, values, "bundleID=?", new String[]{bundleId});
                        }
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    protected String getCurrentDateTime() {
        // Creates a new formatter on each call; the day parsing in this class depends on this
        // exact yyyy-MM-dd HH:mm:ss shape.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * Returns 0 when the bundle has no temp row, so the first sample's delta equals the full
     * cumulative traffic.
     */
    public long getTotalUsage(String bundleId) {
        Cursor cursor = context.getContentResolver().query(PerAppDataUsageTempTable.CONTENT_URI, new String[]{"totalDataUsage"}, "bundleID=?", new String[]{bundleId}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndex("totalDataUsage"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Index 0 is Wi-Fi, 1 cellular and 2 roaming, matching the subclass lookups; all three stay 0
     * when no temp row exists.
     */
    protected long[] getUsageBreakdown(String bundleId) {
        long[] usage = new long[3];
        usage[0] = 0;
        usage[1] = 0;
        usage[2] = 0;
        Cursor cursor = context.getContentResolver().query(PerAppDataUsageTempTable.CONTENT_URI, null, "bundleID=?", new String[]{bundleId}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                usage[0] = cursor.getLong(cursor.getColumnIndex("wifiUsage"));
                usage[1] = cursor.getLong(cursor.getColumnIndex("cellularUsage"));
                usage[2] = cursor.getLong(cursor.getColumnIndex("roamingUsage"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return usage;
    }

    public void rollOverUsage(Context context) {
        Cursor cursor = context.getContentResolver().query(PerAppDataUsageTempTable.CONTENT_URI, null, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        processRecord(context, cursor);
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        //reset
        ContentValues values = new ContentValues();
        // Zeroes the per-network deltas but keeps totalDataUsage as the baseline for the next
        // delta; resetting the network mode to 0 makes the next getNetworkMode call read the live
        // connection again.
        values.put("wifiUsage", 0);
        values.put("cellularUsage", 0);
        values.put("roamingUsage", 0);
        this.context.getContentResolver().update(PerAppDataUsageTempTable.CONTENT_URI, values, null, null);
        preferences.resetNetworkMode();
        // This timestamp is the one resetOnPeriodChange compares against.
        preferences.setLastSampleTime(getCurrentDateTime());
    }

    /**
     * Zeroes every stored baseline, so each bundle's next delta equals its whole TrafficStats
     * counter.
     */
    public void resetTotalUsage() {
        ContentValues values = new ContentValues();
        values.put("totalDataUsage", 0);
        context.getContentResolver().update(PerAppDataUsageTempTable.CONTENT_URI, values, null, null);
    }

    /**
     * Bundles that are not installed are skipped without logging.
     */
    public void recordAppUsage(List<String> bundleIds) {
        for (String bundleId : bundleIds) {
            ApplicationInfo package_info = getAppInfo(context, bundleId);
            if (package_info != null) {
                long total = getUidTraffic(package_info.uid);
                recordUsage(bundleId, total);
            }
        }
        // The network mode is refreshed only after recording, so the deltas just stored go to the
        // column of the mode this sampler was built for.
        refreshNetworkMode();
        // On a day change the fresh deltas are rolled over at once.
        if (resetOnPeriodChange()) rollOverUsage(context);
    }

    /**
     * Logs uninstalled bundles instead of skipping them silently; the stored row holds only the
     * baseline total.
     */
    public void recordSingleApp(String bundleId) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo package_info = null;
        try {
            package_info = pm.getApplicationInfo(bundleId, PackageManager.GET_META_DATA);
            long total = getUidTraffic(package_info.uid);
            insertTotalUsage(bundleId, total);
        } catch (PackageManager.NameNotFoundException e) {
            LanriLorLog.info("AppDataSampler", bundleId + " not installed");
        }
    }

    /**
     * Seeds baselines for several bundles with one insert each.
     */
    public void recordApps(List<String> bundleIds) {
        for (String bundleId : bundleIds) {
            recordSingleApp(bundleId);
        }
    }
}
