/*
 * Requests this device's escrowed key from the server and keeps the Base64 key string from the
 * JSON reply. The constructor chooses between a legacy endpoint, called with POST and a JSON body,
 * and a newer one, called with GET, an empty body and a path carrying the device uid.
 * getRequestMethod, getPostData and getServerAddress all follow that choice. send attaches an HMAC
 * header before delegating to HttpGetMessage, and onResponse stores the key that getEscrowedKey
 * returns.
 */
package com.lanrilor.keymanagement.unifiedpin.escrow;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.LanriLorLog;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchEscrowedKeyMessage extends HttpGetMessage {

    private final Context context;
    private static final String RETRIEVE_KEY_PATH = "/deviceservices/awmdmsdk/v1/platform/5/uid/%1$s/keystore/retrievekey/devicekeyusage/2";
    private static final String LEGACY_STORE_KEY_PATH = "/deviceservices/keystore.svc/StoreKey";

    private static final String KEY_DEVICE_TYPE = "DeviceType";
    private static final String KEY_UID = "Uid";
    private static final String KEY_ENROLLMENT_USER_ID = "EnrollmentUserId";
    private static final String KEY_DEVICE_KEY_USAGE = "DeviceKeyUsage";

    private String escrowedKey;
    /**
     * Set once in the constructor and read by every request builder, so the path, method and body
     * always agree.
     */
    private boolean useLegacyEndpoint = false;

    private final byte[] hmacKey;
    private final String deviceUid;

    private String serverUrl;

    private final long enrollmentUserId;

    public FetchEscrowedKeyMessage(Context context, @NonNull long enrollmentUserId, @NonNull String userAgent,
                                   @NonNull byte[] hmac, @NonNull String serverUrl, @NonNull String consoleVersion) {
        super(userAgent);
        this.context = context;
        hmacKey = hmac;
        this.serverUrl = serverUrl;
        deviceUid = LanriLorDevice.getAwDeviceUid(this.context);
        // A console version below 6.4, an empty version, or an enrollment id of -1 selects the
        // legacy endpoint. For example, "6.3.5" is parsed as 6.3 and goes legacy, while "9.1.0"
        // gives 9.1 and uses the newer path.
        if (!isVersionSupported(6.4f, consoleVersion) || enrollmentUserId == -1L) {
            useLegacyEndpoint = true;
        }
        this.enrollmentUserId = enrollmentUserId;
    }

    private String getRequestPath() {
        String path;
        if (useLegacyEndpoint) {
            path = LEGACY_STORE_KEY_PATH;
        } else {
            path = String.format(RETRIEVE_KEY_PATH, deviceUid);
            // An id of zero or less omits the enrollment segment, leaving a path that names only
            // the device uid.
            if (enrollmentUserId > 0) {
                path = path + "/enrollmentuserid/" + enrollmentUserId;
            }
        }
        return path;
    }

    protected static boolean isVersionSupported(float versionFloat, String serverVersion) {
        if (serverVersion.equals("")) {
            return false;
        }
        String subStrServerVersion = serverVersion;
        // Only the first three characters are parsed, so "10.2" becomes "10." and reads as 10.0. A
        // string that Float.parseFloat cannot read throws NumberFormatException out of the
        // constructor.
        if (subStrServerVersion.length() > 2) {
            subStrServerVersion = serverVersion.substring(0,3);
        }
        float f = Float.parseFloat(subStrServerVersion);
        return (f >= versionFloat);
    }

    public String getEscrowedKey() {
        return !TextUtils.isEmpty(escrowedKey) ? escrowedKey : null;
    }

    /**
     * @return Content type of the request body
     */
    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public byte[] getPostData() {
        if (!useLegacyEndpoint) {
            // The GET variant sends an empty body; only the legacy POST wraps the device type,
            // uid, enrollment id and key usage in a req object.
            return new byte[0];
        }
        byte[] content = null;
        JSONObject request = new JSONObject();
        try {
            request.put(KEY_DEVICE_TYPE, 5);
            request.put(KEY_UID, deviceUid);
            request.put(KEY_ENROLLMENT_USER_ID, enrollmentUserId);
            request.put(KEY_DEVICE_KEY_USAGE, 2);
            JSONObject object = new JSONObject();
            object.put("req", request);
            String jsonString = object.toString();
            content = jsonString.getBytes();
        } catch (JSONException e) {
            LanriLorLog.error("Unable to put json");
        }
        return content;
    }

    @Override
    protected String getRequestMethod() {
        return useLegacyEndpoint ? "POST" : "GET";
    }

    @Override
    public ServerAddress getServerAddress() {
        if (!(serverUrl.startsWith("http") || serverUrl.startsWith("https"))) {
            serverUrl = "https://" + serverUrl;
        }
        ServerAddress address = ServerAddress.from(serverUrl, true);
        address.addPath(getRequestPath());
        return address;
    }

    @Override
    public void onResponse(byte[] response) {

        try {
            String responseString = new String(response);
            JSONObject responseJson = new JSONObject(responseString.trim());

            // A reply that is not JSON or that lacks Base64EncodedKey is logged and leaves
            // escrowedKey unset, which getEscrowedKey reports as null.
            escrowedKey = responseJson.getString("Base64EncodedKey");

        } catch (JSONException e) {
            LanriLorLog.error("Null values returned from Autodiscovery endpoint.");
        }
    }

    @Override
    public void send() {
        try {

            // The header is built on every send from the HMAC key, the package name and the device
            // uid. A malformed URL is logged and the send is skipped without the caller being
            // told.
            setHMACHeader(new HMACHeader(hmacKey, context.getPackageName(), deviceUid));
            super.send();
        } catch (MalformedURLException e) {
            LanriLorLog.error("Exception", e);
        }
    }
}
