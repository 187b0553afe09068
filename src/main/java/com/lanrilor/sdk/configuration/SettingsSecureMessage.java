/*
 * POST message, marked as a secure channel message named "settingsEndPoint", that fetches the
 * app's settings XML from the same endpoint path as SettingsMessage. The device uid and user agent
 * come from the SecureChannelConfiguration, and the bundle ID defaults to its package name.
 * getServerAddress writes the formatted path into the shared ServerAddress. onResponse records the
 * body and a success flag, which callers read through isSucceeded and getSettingsResponse. Unlike
 * SettingsMessage, it judges only the body, not the HTTP status.
 */
package com.lanrilor.sdk.configuration;

import androidx.annotation.NonNull;

import com.lanrilor.core.Preconditions;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.net.securechannel.SecureChannelConfiguration;
import com.lanrilor.net.securechannel.SecureChannelMessage;
import com.lanrilor.util.LanriLorLog;

import java.net.MalformedURLException;

public class SettingsSecureMessage extends HttpPostMessage implements SecureChannelMessage {

    /**
     * Same query layout as SettingsMessage: uid, configtypeid, bundleid and groupid, in that
     * order.
     */
    private static final String ENDPOINT_FORMAT = "DeviceServices/android/SettingsEndpoint.aspx?uid=%s&configtypeid=%s&bundleid=%s&deviceType=5&groupid=%s";
    private boolean succeeded = false;
    private String settingsResponse;
    private ServerAddress serverAddress;
    private String deviceUid;
    private String bundleId;
    private String configTypeId;
    private String groupId;

    /**
     * Instantiates an {@link SettingsSecureMessage} to fetch app settings from the servers.
     *
     * @param secureChannel The secure channel.
     * @param configTypeId The configuration ID.
     * @param groupId The group ID.
     */
    public SettingsSecureMessage(SecureChannelConfiguration secureChannel, ServerAddress serverAddress, String configTypeId, String groupId) {
        // Defaults the bundle ID to the package name reported by the secure channel configuration.
        this(secureChannel, serverAddress, configTypeId, groupId, secureChannel.getPackageName());
    }

    public SettingsSecureMessage(SecureChannelConfiguration secureChannel, ServerAddress serverAddress, String configTypeId, String groupId,
                                 @NonNull String bundleId) {
        super(secureChannel.getUserAgent());

        // The uid comes from the secure channel configuration, not from a device lookup.
        this.deviceUid = secureChannel.getDeviceUid();
        this.bundleId = bundleId;
        this.serverAddress = serverAddress;
        this.configTypeId = configTypeId;
        this.groupId = groupId;
    }

    @Override
    public String getEndpointName() {
        return "settingsEndPoint";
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
    public byte[] getPostData() {
        // Empty body: every request parameter travels in the query string.
        return new byte[0];
    }

    @Override
    public ServerAddress getServerAddress() {
        final String path = String.format(ENDPOINT_FORMAT, deviceUid, configTypeId, bundleId, groupId);
        // Overwrites the path on the caller's ServerAddress on each call.
        serverAddress.setPath(path);

        return serverAddress;
    }

    @Override
    public void onResponse(byte[] payload) {
        Preconditions.requireNonNull(payload);
        String payloadStr = new String(payload);
        // Any status code reaches these checks; only a blank body or the error phrase marks
        // failure.
        if ("".equalsIgnoreCase(payloadStr.trim())) {
            LanriLorLog.error("AdditionalSettingsSecureMessage - Empty response from server.");
            succeeded = false;
        } else if (payloadStr.contains("unexpected error occurred")) {
            LanriLorLog.error("AdditionalSettingsSecureMessage - An error occurred during the Settings Retrieval.");
            succeeded = false;
        } else {
            succeeded = true;
            this.settingsResponse = payloadStr;
            String.format("AdditionalSettingsSecureMessage - Response: %s", payloadStr);
        }
    }

    @Override
    public void send() {
        try {
            // Exceptions are logged and not rethrown, so isSucceeded stays false when the request
            // fails.
            super.send();
        } catch (MalformedURLException e) {
            LanriLorLog.error("Error retrieving Browser Settings - Malformed URL : ", e);
        } catch (Exception e) {
            LanriLorLog.error("Error retrieving Browser Settings : ", e);
        }
    }

}
