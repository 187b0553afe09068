package com.lanrilor.datasampling;

import android.content.Context;

import com.lanrilor.crypto.CipherStore;
import com.lanrilor.sdk.context.SDKContextHolder;

public class DataSamplerFactory {

    /**
     * Get network mode based on current connection.
     * Creates required sampling objects.
     * If no usable network is found throws an exception.
     *
     * @param context The application context
     * @return Instance of the required sampling object
     * @throws IllegalStateException
     */
    public static DataUsageSampler createSampler(Context context, CipherStore cryptoContext) {
        // Must run before SamplingPreferences is constructed, because its field reads preferences
        // from SDKContextHolder.
        SDKContextHolder.getInstance().configure(context, cryptoContext);
        SamplingPreferences preferences = new SamplingPreferences(context);
        int currentNetworkMode = preferences.getNetworkMode(context);
        if (currentNetworkMode == 0) {
            // A stored 0 was already replaced with a fresh detection inside getNetworkMode.
            currentNetworkMode = preferences.getNetworkMode(context);
        } else if (currentNetworkMode == 4) { // No Internet connection
            // The refreshed mode is stored before throwing.
            preferences.saveNetworkMode(context);
            throw new IllegalStateException("No internet connectiion to sample usage");
        }
        if (currentNetworkMode == 1) {// Wifi
            return new WifiDataSampler(context);
        } else if (currentNetworkMode == 2) {// Cellular
            return new CellularDataSampler(context);
        } else if (currentNetworkMode == 3) {// Roaming
            return new RoamingDataSampler(context);
        }
        // Any other mode, such as -1, returns null.
        return null;
    }
}
