/*
 * Deprecated GET message that fetches the app's settings XML from the device services settings
 * endpoint. The constructor captures the identifiers, and getServerAddress formats them into the
 * query path, which it writes into the shared ServerAddress. onResponse records a success flag and
 * the body, which callers read through isSucceeded and getSettingsResponse. send logs and swallows
 * exceptions instead of throwing. The body is kept only for a 200 status with a non-blank payload
 * that lacks the server's error phrase.
 */
package com.lanrilor.sdk.configuration;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.core.Preconditions;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.LanriLorLog;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;

/**
 * A message to retrieve 'across the board' settings from the server.
 */
@Deprecated
public class SettingsMessage extends HttpGetMessage {

    /**
     * Placeholders are filled in order: uid, configtypeid, bundleid, groupid; deviceType is fixed
     * in the template.
     */
    private static final String ENDPOINT_FORMAT = "DeviceServices/android/SettingsEndpoint.aspx?uid=%s&configtypeid=%s&bundleid=%s&deviceType=5&groupid=%s";
    /**
     * Stays false unless onResponse accepts a body, including when send fails before any response.
     */
    private boolean succeeded = false;
    private String settingsResponse;
    private ServerAddress serverAddress;
    private String deviceUid;
    private String bundleId;
    private String configTypeId;
    private String groupId;

    public SettingsMessage(Context context, String deviceUid, String configTypeId, String groupId, ServerAddress serverAddress) {
        // Uses the app's own package name as the bundle ID.
        this(context, deviceUid, configTypeId, groupId, serverAddress, context.getPackageName());
    }
    /**
     * Instantiates an {@link SettingsMessage} to fetch app settings from the servers.
     *
     * @param configTypeId The configuration ID.
     * @param groupId The group ID.
     */
    public SettingsMessage(Context context, String deviceUid, String configTypeId, String groupId, ServerAddress serverAddress, @NonNull String bundleId) {
        super(deviceUid);

        this.serverAddress = serverAddress;
        // The deviceUid argument goes only to the superclass; the uid placed in the endpoint path
        // is looked up from the device through context.
        this.deviceUid = LanriLorDevice.getAwDeviceUid(context);
        this.bundleId = bundleId;
        this.configTypeId = configTypeId;
        this.groupId = groupId;
    }

    public String getSettingsResponse() {
        return settingsResponse;
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    @Override
    public String getContentType() {
        return "text/xml";
    }

    @Override
    protected byte[] getPostData() {
        return new byte[0];
    }

    @Override
    public ServerAddress getServerAddress() {
        // Example: uid "abc", config "7", bundle "com.x", group "g" give
        // "...?uid=abc&configtypeid=7&bundleid=com.x&deviceType=5&groupid=g".
        final String path = String.format(ENDPOINT_FORMAT, deviceUid, configTypeId, bundleId, groupId);

        // Mutates the ServerAddress given to the constructor, so the caller's object keeps this
        // path afterwards.
        serverAddress.setPath(path);

        return serverAddress;
    }

    @Override
    public void onResponse(byte[] payload) {
        Preconditions.requireNonNull(payload);
        // new String(byte[]) decodes with the platform default charset.
        String payloadStr = new String(payload);

        // The status is checked first, so an error body is never stored, and settingsResponse
        // keeps whatever value it held before.
        if (getResponseStatusCode() != 200) {
            LanriLorLog.error(String.format("AdditionalSettingsMessage HTTP Response Status Code: %s", getResponseStatusCode()));
            if (getResponseStatusCode() == 500) {
                LanriLorLog.error("AdditionalSettingsMessage HTTP Response Status Code: 500. Device might not have the Lanrilor Agent enrolled to the same server.");
            }
            succeeded = false;
        }
        else if ("".equalsIgnoreCase(payloadStr.trim())) {
            LanriLorLog.error("AdditionalSettingsSecureMessage - Empty response from server.");
            succeeded = false;
        } else if (payloadStr.contains("unexpected error occurred")) {
            LanriLorLog.error("AdditionalSettingsMessage - An error occurred during the Additional Settings Retrieval.");
            succeeded = false;
        } else {
            succeeded = true;
            this.settingsResponse = payloadStr;
            LanriLorLog.info("AdditionalSettingsMessage - Response received successfully");
            String.format("AdditionalSettingsMessage - Response: %s", payloadStr);
        }
    }

    @Override
    public void send() {
        try {
            // Any exception is logged and dropped, so a failure shows only through isSucceeded
            // staying false.
            super.send();
        } catch (MalformedURLException e) {
            LanriLorLog.error("Error retrieving Browser Settings - Malformed URL : ", e);
        } catch (Exception e) {
            LanriLorLog.error("Error retrieving Browser Settings : ", e);
        }
    }

    @Override
    protected void setHttpParams(HttpURLConnection httpConnection) {
        // The epoch If-Modified-Since header is set after the superclass parameters, so it
        // replaces any value they set and asks the server for a full body rather than a 304.
        super.setHttpParams(httpConnection);

        // Set the "If-Modified-Since" header back to the epoch
        httpConnection.setRequestProperty("If-Modified-Since", "Thu, 01 Jan 1970 00:00:01 GMT");
    }
}
