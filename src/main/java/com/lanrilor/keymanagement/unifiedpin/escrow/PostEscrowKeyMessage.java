/*
 * Posts a key to the server's keystore for escrow as JSON signed by an HMAC header. Like
 * FetchEscrowedKeyMessage, the constructor picks the legacy endpoint for console versions below
 * 6.4 or an enrollment id of -1, reusing that class's version check. getPostData, getRequestPath
 * and getServerAddress then build the request to match. DefaultEscrowKeyManager reads the response
 * status after send to decide its result.
 */
package com.lanrilor.keymanagement.unifiedpin.escrow;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.LanriLorLog;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class PostEscrowKeyMessage extends HttpPostMessage {

    private final Context context;
    private static final String STORE_KEY_PATH = "/deviceservices/awmdmsdk/v1/platform/5/uid/%1$s/keystore/storekey";
    private static final String LEGACY_STORE_KEY_PATH = "/deviceservices/keystore.svc/StoreKey";

    private static final String KEY_DEVICE_TYPE = "DeviceType";
    private static final String KEY_UID = "Uid";
    private static final String KEY_ENROLLMENT_USER_ID = "EnrollmentUserId";

    /**
     * The key is held by reference and not copied; DefaultEscrowKeyManager zeroes this same array
     * after an HTTP 200.
     */
    private final byte[] escrowKey;
    private final byte[] hmacKey;
    private final String deviceUid;

    private boolean useLegacyEndpoint = false;

    private String serverUrl;

    private final long enrollmentUserId;

    public PostEscrowKeyMessage(Context context, @NonNull long enrollmentUserId, @NonNull String userAgent,
                                @NonNull byte[] keyBytes, @NonNull byte[] hmac, @NonNull String serverUrl, @NonNull String consoleVersion) {
        super(userAgent);
        this.context = context;

        escrowKey = keyBytes;
        hmacKey = hmac;
        this.serverUrl = serverUrl;

        deviceUid = LanriLorDevice.getAwDeviceUid(this.context);
        if (!FetchEscrowedKeyMessage.isVersionSupported(6.4f, consoleVersion)
                || enrollmentUserId == -1L) {
            useLegacyEndpoint = true;
        }
        this.enrollmentUserId = enrollmentUserId;
    }

    private String getRequestPath() {
        return useLegacyEndpoint ? LEGACY_STORE_KEY_PATH : String.format(STORE_KEY_PATH, deviceUid);
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public byte[] getPostData() {
        String logMessage = "Unable to format json";
        // A null or empty key, or a JSON error, leads to logging and a null return, so no body is
        // built.
        if (!(escrowKey != null && escrowKey.length > 0)) {
            logMessage = "Escrow key is not available";
        } else {
            JSONObject request = new JSONObject();
            try {
                request.put("Base64EncodedKey",
                        Base64.encodeToString(escrowKey, Base64.DEFAULT));
                request.put("DeviceKeyUsage", 2);
                request.put("Algorithm", "PBKDF2");
                // KeySize is the byte length of the raw key, so a 32-byte key reports 32, not the
                // length of its Base64 text.
                request.put("KeySize", escrowKey.length);
                // The enrollment user id is sent only when it is positive, for both endpoint
                // styles.
                if (enrollmentUserId > 0) {
                    request.put(KEY_ENROLLMENT_USER_ID, enrollmentUserId);
                }
                String jsonString;
                // The legacy endpoint also needs the device uid and type and expects the fields
                // wrapped in a req object; the newer path already names the uid.
                if (useLegacyEndpoint) {
                    request.put(KEY_UID, deviceUid);
                    request.put(KEY_DEVICE_TYPE, 5);
                    JSONObject object = new JSONObject();
                    object.put("req", request);
                    jsonString = object.toString();
                } else {
                    jsonString = request.toString();
                }
                return jsonString.getBytes();
            } catch (JSONException e) {
                // logged below
            }
        }
        LanriLorLog.error(logMessage);
        return null;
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
    public void send() {
        try {
            // The header is set on each send from the HMAC key, the package name and the device
            // uid. A MalformedURLException is logged and not rethrown.
            setHMACHeader(new HMACHeader(hmacKey, context.getPackageName(), deviceUid));
            super.send();
        } catch (MalformedURLException e) {
            LanriLorLog.error("Exception", e);
        }
    }
}
