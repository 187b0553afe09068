/*
 * Implements the beacon callbacks for the SDK on top of the console SharedPreferences held by
 * SDKContextHolder. It records when the beacon was received and the console version, clears and
 * rebuilds the secure channel, and builds the beacon server address from stored or default path
 * parts.
 */
package com.lanrilor.bizlib.beacon;

import android.content.Context;
import android.content.SharedPreferences;

import app.base.beacon.api.BeaconCallbacks;

import com.lanrilor.net.ServerAddress;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.SecureChannelConfig;

public class BeaconSdkCallbacks implements BeaconCallbacks {

    private static final String LOG_TAG = "SdkBeaconImpl";
    private static final String DEFAULT_BEACON_PATH = "/DeviceServices/airwatchbeacon.svc";
    private static final String DEFAULT_OPERATION_NAME = "checkin";

    @Override
    public void setBeaconResponseStatusCode(BeaconResponseStatusCode responseStatusCode) {
        String msg = "Beacon response status code: " + responseStatusCode.name();
    }

    @Override
    public void setBeaconReceivedOn(long timestamp) {
        // commit writes synchronously on the calling thread, which is the background beacon task
        // when called from BeaconSender.
        SDKContextHolder.getInstance().getConsolePreferences().edit()
                .putLong("beaconReceivedOn", timestamp).commit();
    }

    @Override
    public void setConsoleVersion(String version) {
        SDKContextHolder.getInstance().getConsolePreferences().edit()
                .putString("console_version", version).commit();
    }

    @Override
    public void resetSecureChannel(Context context) {
        // The stored secure channel URL is blanked before setUp runs, so the new channel is not
        // built from the old URL. A failed setup is only logged.
        SDKContextHolder.getInstance().getConsolePreferences().edit()
                .putString("secure_channel_url", "").commit();
        if (!new SecureChannelConfig().getSecureChannel(context).setUp()) {
            LanriLorLog.error("Error setting up secure channel");
        }
    }

    @Override
    public ServerAddress getBeaconServerAddress() {

        ServerAddress serverAddress = new SecureChannelConfig().getHostInfo();
        SharedPreferences preferences = SDKContextHolder.getInstance().getConsolePreferences();

        String path = preferences.getString("beaconAppPath",
                DEFAULT_BEACON_PATH).trim();
        String operationName = preferences.getString("beaconOperationName",
                DEFAULT_OPERATION_NAME).trim();
        String beaconPath = path + "/" + operationName;
        serverAddress.setPath(beaconPath);
        return serverAddress;
    }
}
