/*
 * Wraps the SDK's default SharedPreferences to hold the current network mode, the last rollover
 * time and the upload status, writing each value synchronously with commit.
 */
package com.lanrilor.datasampling;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.NetworkUtils;

public class SamplingPreferences {

    //Status Constants
    public static final int STATUS_NOT_SENT = 0;
    /**
     * The integer statuses go to preferences; the string ones below are stored in the
     * dataSentStatus column of the usage tables.
     */
    public static final int STATUS_SENT = 1;
    public static final String STATUS_PENDING = "PENDING";
    public static final String STATUS_ACTIVE = "ACTIVE";

    protected static String NETWORK_MODE_KEY = "current_network_mode";
    protected static String LAST_MOVE_TIME_KEY = "last_data_move_time";
    protected static String DATA_SENT_STATUS_KEY = "data_sent_status";

    /**
     * Read from SDKContextHolder when the instance is created, so the holder must be configured
     * before construction.
     */
    SharedPreferences preferences = SDKContextHolder.getInstance().getDefaultPreferences();

    public SamplingPreferences(Context context) {
    }

    public String getLastSampleTime() {
        return preferences.getString(LAST_MOVE_TIME_KEY, null);
    }

    public int getNetworkMode(Context context) {
        // A value of 0 means unset or reset by rollOverUsage, so the live state from NetworkUtils
        // is stored first; the factory reads 1 as Wi-Fi, 2 as cellular, 3 as roaming and 4 as no
        // connection.
        if (preferences.getInt(NETWORK_MODE_KEY, 0) == 0) {
            saveNetworkMode(context);
        }
        return preferences.getInt(NETWORK_MODE_KEY, -1);
    }

    public int getDataSentStatus() {
        return preferences.getInt(DATA_SENT_STATUS_KEY, STATUS_NOT_SENT);
    }

    public void resetNetworkMode() {
        preferences.edit().putInt(NETWORK_MODE_KEY, 0).commit();
    }

    public void setLastSampleTime(String previousTime) {
        preferences.edit().putString(LAST_MOVE_TIME_KEY, previousTime).commit();
    }

    public void saveNetworkMode(Context context) {
        int currentMode = NetworkUtils.getNetworkState(context);
        preferences.edit().putInt(NETWORK_MODE_KEY, currentMode).commit();
    }

    public void setDataSentStatus(int sentStatus) {
        preferences.edit().putInt(DATA_SENT_STATUS_KEY, sentStatus).commit();
    }
}
