/*
 * Registers an application's HMAC key with the console for one device. It posts the application
 * id, key and package name, and reads a device auth token from a 200 reply. The address uses the
 * application id, not the package name, in its path. isRegistered and getDeviceAuthToken are
 * meaningful only after the response has been handled.
 */
package com.lanrilor.login.net;

import android.text.TextUtils;

import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.LanriLorLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers an application's HMAC key for the signed-in device with the console at serverUrl, which answers with a device
 * auth token: {"DeviceAuthToken": token}. The caller sets the signed HMAC header.
 */
public class RegisterApplicationHmacMessage extends HttpPostMessage {
    private static final String TAG = "RegisterAppHmacMessage";
    private static final String REGISTER_PATH = "/deviceservices/awmdmsdk/v1/platform/5/uid/%s/app/%s/registerhmac";

    private final String serverUrl;
    private final String deviceUid;
    private final String applicationId;
    private final String hmacKey;
    private final String packageName;
    private String deviceAuthToken;

    public RegisterApplicationHmacMessage(String serverUrl, String deviceUid, String applicationId, String hmacKey, String packageName) {
        // The package name is what this message passes to the parent constructor.
        super(packageName);
        this.serverUrl = serverUrl;
        this.deviceUid = deviceUid;
        this.applicationId = applicationId;
        this.hmacKey = hmacKey;
        this.packageName = packageName;
    }

    public boolean isRegistered() {
        // Needs both a 200 status and a non-empty token. A 200 reply without DeviceAuthToken still
        // counts as not registered.
        return getResponseStatusCode() == 200 && !TextUtils.isEmpty(deviceAuthToken);
    }

    public byte[] getDeviceAuthToken() {
        // Returns an empty array rather than null when no token arrived. The bytes use the
        // platform default charset.
        return deviceAuthToken == null ? new byte[0] : deviceAuthToken.getBytes();
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public byte[] getPostData() {
        try {
            // For example, {"ApplicationId": "app1", "HmacKey": "...", "PackageId": "com.x"}.
            // JSONObject.put drops a key whose value is null.
            return new JSONObject().put("ApplicationId", applicationId)
                    .put("HmacKey", hmacKey).put("PackageId", packageName).toString().getBytes();
        } catch (JSONException e) {
            LanriLorLog.error(TAG, "Unable to build the HMAC registration", e);
            return new byte[0];
        }
    }

    @Override
    public ServerAddress getServerAddress() {
        // For uid "abc" and application "app1" the path ends in "/uid/abc/app/app1/registerhmac".
        return CheckEulaMessage.consoleAddress(serverUrl, String.format(REGISTER_PATH, deviceUid, applicationId));
    }

    @Override
    public void onResponse(byte[] data) {
        // The parent's response handling runs first. Token parsing follows only for a 200 reply
        // with data.
        super.onResponse(data);
        if (getResponseStatusCode() != 200 || data == null) {
            return;
        }
        try {
            // The null fallback keeps deviceAuthToken null when the key is absent, which
            // isRegistered then reports as not registered.
            deviceAuthToken = new JSONObject(new String(data)).optString("DeviceAuthToken", null);
        } catch (JSONException e) {
            LanriLorLog.error(TAG, "Unable to parse the HMAC registration response", e);
        }
    }
}
