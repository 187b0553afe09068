package com.lanrilor.net;

import androidx.annotation.Nullable;

import com.lanrilor.util.LanriLorLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for BaseMessage that acquires the status for a specific device through the v2 status API endpoint.
 */
public class MDMStatusV2Message extends HttpGetMessage {

    private static final String TAG = "MDMStatusV2Message";
    /**
     * The API contact to use to query enrollment status
     */
    static final String STATUS_PATH_FORMAT = "/deviceservices/awmdmsdk/v2/platform/5/uid/%s/status";

    private final String uid;
    private final String serverHost;
    private JSONObject json;

    /**
     * Construct a basic message for acquiring UEM Server enrollment status
     *
     * @param basePath   base path of the message
     * @param serverHost address of the server
     * @param hmacHeader object used to sign the request
     * @param uid       device identifier to be used in the parameterized request
     */
    public MDMStatusV2Message(String basePath, String uid, String serverHost, HMACHeader hmacHeader) {
        super(basePath);

        // The uid is kept and formatted into the path on every getServerAddress call.
        this.uid = uid;
        this.serverHost = serverHost;
        setHMACHeader(hmacHeader);
    }

    @Nullable
    public JSONObject getJson() {
        return json;
    }

    @Override
    public ServerAddress getServerAddress() {
        ServerAddress address = ServerAddress.create(serverHost, true);
        address.setPath(String.format(STATUS_PATH_FORMAT, uid));
        return address;
    }

    @Override
    public void onResponse(byte[] data) {
        // On null or unparsable data, json keeps its previous value, which is null if nothing was
        // parsed before.
        if(data == null) {
            LanriLorLog.error(TAG, "empty response received");
            return;
        }

        try {
            // Expects a JSON object, not an array as in the v1 endpoint; the bytes are decoded
            // with the platform default charset.
            json = new JSONObject(new String(data));
        } catch (JSONException e) {
            LanriLorLog.error(TAG, "empty response received", e);
        }
    }
}
