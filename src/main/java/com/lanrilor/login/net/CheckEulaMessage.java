/*
 * Asks the console whether this app's EULA must still be accepted on this device. It also holds
 * the path template and address builder that the other EULA messages reuse. The answer is read
 * only from a 200 reply, and every other outcome leaves it false.
 */
package com.lanrilor.login.net;

import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.LanriLorLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;

/**
 * Asks the console whether this app must have its EULA accepted on this device. The reply is
 * {"IsEulaAcceptanceRequired": true|false}.
 */
public class CheckEulaMessage extends HttpGetMessage {
    private static final String TAG = "CheckEulaMessage";
    /**
     * The first %s is the device uid and the second is the package name. Callers append
     * "/required", "/accept" or nothing.
     */
    static final String EULA_PATH = "/deviceservices/awmdmsdk/v1/platform/5/uid/%s/app/%s/eula";

    private final String packageName;
    private final String serverUrl;
    private final String deviceUid;
    private final byte[] sessionKey;
    /**
     * Defaults to false, and stays false after a failed request.
     */
    private boolean eulaRequired;

    public CheckEulaMessage(String userAgent, String packageName, String serverUrl, String deviceUid, byte[] sessionKey) {
        super(userAgent);
        this.packageName = packageName;
        this.serverUrl = serverUrl;
        this.deviceUid = deviceUid;
        this.sessionKey = sessionKey;
    }

    public boolean isEulaRequired() {
        return eulaRequired;
    }

    /**
     * The console address with the given path; a bare host is reached over https.
     */
    static ServerAddress consoleAddress(String serverUrl, String path) {
        String url = serverUrl.startsWith("http") ? serverUrl : "https://" + serverUrl;
        ServerAddress address = ServerAddress.from(url, true);
        address.addPath(path);
        return address;
    }

    @Override
    public ServerAddress getServerAddress() {
        return consoleAddress(serverUrl, String.format(EULA_PATH, deviceUid, packageName) + "/required");
    }

    @Override
    public void send() throws MalformedURLException {
        // With no session key, the request goes out without an HMAC header set here.
        if (sessionKey != null) {
            setHMACHeader(new HMACHeader(sessionKey, packageName, deviceUid));
        }
        super.send();
    }

    @Override
    public void onResponse(byte[] data) {
        // A non-200 status or an empty reply leaves eulaRequired at its previous value, false
        // unless set before.
        if (getResponseStatusCode() != 200 || data == null) {
            return;
        }
        try {
            // A missing key reads as false. Malformed JSON is logged and leaves the flag
            // unchanged.
            eulaRequired = new JSONObject(new String(data)).optBoolean("IsEulaAcceptanceRequired", false);
        } catch (JSONException e) {
            LanriLorLog.error(TAG, "Unable to parse the EULA check response", e);
        }
    }
}
