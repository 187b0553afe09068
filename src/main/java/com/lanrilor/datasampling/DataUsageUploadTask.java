/*
 * Uploads per-app data usage in the background and then removes uploaded rows. doInBackground
 * checks connectivity, rolls the sampler's usage over, turns each requested bundle ID's rows of
 * the usage table into JSON labelled with the installed app's name, and posts it. onPostExecute
 * deletes rows still marked pending, but only after a 200 response. The constructor configures the
 * shared SDK context holder before any of this runs.
 */
package com.lanrilor.datasampling;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;

import com.lanrilor.crypto.CipherStore;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.storage.database.PerAppDataUsageTable;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.NetworkUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.config.data.model.SdkConfiguration;

public class DataUsageUploadTask extends AsyncTask<Void, Void, Boolean> {
    Context context;
    CipherStore cryptoContext;
    SdkConfiguration sdkConfig;
    List<String> bundleIds;

    public DataUsageUploadTask(Context context, CipherStore cryptoContext, SdkConfiguration sdkConfig, List<String> bundleIds) {
        this.context = context;
        this.sdkConfig = sdkConfig;
        this.cryptoContext = cryptoContext;
        this.bundleIds = bundleIds;
        SDKContextHolder.getInstance().configure(context, cryptoContext);
    }

    /**
     * Scans every installed application and keeps labels only for packages in bundleIds, so an ID
     * with no installed package gets no entry and a null label later.
     */
    private Map<String, String> getAppLabels(List<String> bundleIds) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        //Initializing a new Map
        Map<String, String> labels = new HashMap<>();
        for (ApplicationInfo packageInfo : packages) {
            //filter only the required packages
            if (bundleIds.contains(packageInfo.packageName))
                labels.put(packageInfo.packageName, String.valueOf(pm.getApplicationLabel(packageInfo)));
        }
        return labels;
    }

    /**
     * Appends one object per bundle ID holding all of its usage rows, and nothing when the query
     * returns no rows. JSON errors are logged rather than thrown: a failed header field leaves the
     * object partly filled, and a failed row field drops that row.
     */
    private void appendRecordJson(Map<String, String> labels, JSONArray packageJsonArray, String bundleId) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(PerAppDataUsageTable.CONTENT_URI, null, "bundleID=?", new String[]{bundleId}, null);
            if (cursor.moveToFirst()) {
                //add to the final json file
                JSONObject activeRecordJsonObject = new JSONObject();
                try {
                    activeRecordJsonObject.put("BundleId", cursor.getString(cursor.getColumnIndex("bundleID")));
                    // With a null label, JSONObject.put removes the key, so AppName is simply
                    // absent.
                    activeRecordJsonObject.put("AppName", labels.get(bundleId));
                } catch (JSONException e) {
                    LanriLorLog.error("NetworkDAtaUpdater-populateApplicationActiveRecord Json Exception : ", e);
                }

                //create the data Usage Array
                JSONArray dataUsageArray = new JSONArray();
                // The loop is a do-while because moveToFirst already put the cursor on the first
                // row; each row becomes one sample.
                do {
                    JSONObject usageJsonObject = new JSONObject();
                    try {
                        usageJsonObject.put("SampleTime", cursor.getString(cursor.getColumnIndex("dateTime")));
                        usageJsonObject.put("CellularUsage", cursor.getString(cursor.getColumnIndex("cellularUsage")));
                        usageJsonObject.put("WirelessUsage", cursor.getString(cursor.getColumnIndex("wifiUsage")));
                        usageJsonObject.put("RoamingUsage", cursor.getString(cursor.getColumnIndex("roamingUsage")));
                        dataUsageArray.put(usageJsonObject);
                    } catch (JSONException e) {
                        LanriLorLog.error("NetworkDAtaUpdater-populateApplicationActiveRecord Json Exception : ", e);
                    }
                } while (cursor.moveToNext());
                try {
                    activeRecordJsonObject.put("DataUsage", dataUsageArray);
                    packageJsonArray.put(activeRecordJsonObject);
                } catch (JSONException e) {
                    LanriLorLog.error("NetworkDAtaUpdater-populateApplicationActiveRecord Json Exception : ", e);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Rolling usage over is best effort, so a failure is logged and the stored rows are still
     * read. For example, bundleIds [a, b] where only a has rows gives
     * {"UsageSamples":[{"BundleId":"a","AppName":…,"DataUsage":[…]}]}.
     */
    public JSONObject buildUsageJson() {
        JSONObject usageJsonObject;
        try {
            DataUsageSampler sampler = DataSamplerFactory.createSampler(context, cryptoContext);
            sampler.rollOverUsage(context);
        } catch (Exception e) {
            LanriLorLog.warn("Cannot sample without internet connection");
        }

        Map<String, String> labels = getAppLabels(bundleIds);
        JSONArray packageJsonArray = new JSONArray();
        for (String bundleId : bundleIds) {
            appendRecordJson(labels, packageJsonArray, bundleId);
        }
        usageJsonObject = new JSONObject();
        try {
            usageJsonObject.put("UsageSamples", packageJsonArray);
        } catch (JSONException e) {
            LanriLorLog.error("NetworkDAtaUpdater Json Exception : ", e);
        }

        usageJsonObject.toString();
        return usageJsonObject;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SamplingPreferences prefs = new SamplingPreferences(context);

        if (NetworkUtils.isNetworkConnected(context)) {
            JSONObject usageJsonObject = buildUsageJson();

            AppDataUsagePostMessage appUsagePostMessage = new AppDataUsagePostMessage(context, sdkConfig, usageJsonObject);
            appUsagePostMessage.send();
            // Any code other than 200 leaves the sent status unchanged and returns false, so
            // nothing is deleted afterwards.
            if (appUsagePostMessage.getResponseStatusCode() == HttpURLConnection.HTTP_OK) {
                prefs.setDataSentStatus(SamplingPreferences.STATUS_SENT);
                return true;
            }
        } else {
            // Without a connection, nothing is built or sent.
            prefs.setDataSentStatus(SamplingPreferences.STATUS_NOT_SENT);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // Only rows whose dataSentStatus equals the pending constant are deleted; rows in any
        // other state stay.
        if (success) {
            context.getContentResolver().delete(PerAppDataUsageTable.CONTENT_URI, "dataSentStatus=?", new String[]{SamplingPreferences.STATUS_PENDING});
        }
    }
}
