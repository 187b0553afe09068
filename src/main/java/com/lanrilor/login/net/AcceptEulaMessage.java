/*
 * Posts the user's acceptance of one EULA to the console. The body carries the EULA id, and the
 * address is the shared EULA path with "/accept" appended. When a session key is given, the
 * request gets an HMAC header built from that key, the package name and the device uid.
 */
package com.lanrilor.login.net;

import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.LanriLorLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;

/**
 * Tells the console the user accepted the EULA with the given id. Any 2xx reply counts as
 * accepted.
 */
public class AcceptEulaMessage extends HttpPostMessage {
    private static final String TAG = "AcceptEulaMessage";

    private final String packageName;
    private final String serverUrl;
    private final String deviceUid;
    private final long eulaId;
    private final byte[] sessionKey;

    public AcceptEulaMessage(String userAgent, String packageName, String serverUrl, String deviceUid, long eulaId, byte[] sessionKey) {
        super(userAgent);
        this.packageName = packageName;
        this.serverUrl = serverUrl;
        this.deviceUid = deviceUid;
        this.eulaId = eulaId;
        this.sessionKey = sessionKey;
    }

    /**
     * A 204 counts as accepted. A 302 or any 4xx does not.
     */
    public boolean isAccepted() {
        int status = getResponseStatusCode();
        return status >= 200 && status < 300;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public byte[] getPostData() {
        try {
            // The body is {"EulaContentId": 42} for id 42. The bytes use the platform default
            // charset.
            return new JSONObject().put("EulaContentId", eulaId).toString().getBytes();
        } catch (JSONException e) {
            LanriLorLog.error(TAG, "Unable to build the EULA acceptance", e);
            // If the JSON cannot be built, an empty body is sent rather than aborting the send.
            return new byte[0];
        }
    }

    @Override
    public ServerAddress getServerAddress() {
        // For uid "abc" and package "com.x" the path ends in "/uid/abc/app/com.x/eula/accept".
        return CheckEulaMessage.consoleAddress(serverUrl, String.format(CheckEulaMessage.EULA_PATH, deviceUid, packageName) + "/accept");
    }

    @Override
    public void send() throws MalformedURLException {
        // Without a session key, no HMAC header is set here before the request is sent.
        if (sessionKey != null) {
            setHMACHeader(new HMACHeader(sessionKey, packageName, deviceUid));
        }
        super.send();
    }
}
