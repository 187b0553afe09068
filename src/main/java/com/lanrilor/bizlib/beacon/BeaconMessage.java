/*
 * Represents one beacon request, sent as a JSON POST over a secure channel, and reads the server's
 * JSON reply. The supplied builder produces the payload whenever the post body is requested.
 * onResponse parses the reply into responseJson, which getBeaconResponseStatusCode then reads, so
 * the status is UNKNOWN until a parsable reply has been delivered.
 */
package com.lanrilor.bizlib.beacon;

import android.text.TextUtils;

import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.net.securechannel.SecureChannelMessage;
import com.lanrilor.util.LanriLorLog;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconMessage extends HttpPostMessage implements SecureChannelMessage {

    private static final String TAG = BeaconMessage.class.getSimpleName();

    private static final String BEACON_TYPE = "beacon";

    private final BeaconPayloadBuilder builder;
    private final ServerAddress serverAddress;
    /**
     * Set only by onResponse. It stays null when the reply is absent, empty or not valid JSON, and
     * the status is then UNKNOWN.
     */
    private JSONObject responseJson;

    public BeaconMessage(String path, BeaconPayloadBuilder builder, ServerAddress sa) {
        super(path);
        this.builder = builder;
        this.serverAddress = sa;
    }

    @Override
    public String getEndpointName() {
        return BEACON_TYPE;
    }

    /**
     * Recomputes the status from the stored reply on every call. The integer "Status" inside the
     * "d" object maps -1, 1 and 412 to their codes, so {"d":{"Status":412}} gives
     * HTTP_PRECON_FAILED, and any other number gives UNKNOWN.
     */
    public BeaconResponseStatusCode getBeaconResponseStatusCode() {
        BeaconResponseStatusCode code = BeaconResponseStatusCode.UNKNOWN;

        if (responseJson != null) {
            try {
                JSONObject json = responseJson.getJSONObject("d");

                if (json != null) {
                    int status = json.getInt("Status");

                    switch (status) {
                        case -1:
                            code = BeaconResponseStatusCode.DEVICE_RECORD_INVALID;
                            break;
                        case 1:
                            code = BeaconResponseStatusCode.SUCCESS;
                            break;
                        case 412:
                            code = BeaconResponseStatusCode.HTTP_PRECON_FAILED;
                            break;
                        default:
                            break;
                    }
                }
            } catch (JSONException e) {
                // A missing "d" object or "Status" field lands here and leaves the result UNKNOWN.
                LanriLorLog.error("There was an error in parsing the JSON response from the server.", e);
            }
        }

        return code;
    }

    public boolean isSuccess() {
        return getBeaconResponseStatusCode() == BeaconResponseStatusCode.SUCCESS;
    }


    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public byte[] getPostData() {
        // Builds a fresh payload on each call and encodes it with the platform default charset.
        return builder.buildPayload().toString().getBytes();
    }

    @Override
    public ServerAddress getServerAddress() {
        return this.serverAddress;
    }

    @Override
    public void onResponse(byte[] response) {
        if (response != null) {
            String responseString = new String(response);
            if (!TextUtils.isEmpty(responseString)) {
                responseString = "Beacon response received from server: " + responseString;

                try {
                    // Parses the raw bytes; on a parse failure responseJson keeps its previous
                    // value.
                    responseJson = new JSONObject(new String(response));

                } catch (JSONException e) {
                    LanriLorLog.error("There was an error in parsing the JSON from the response from LanriLor.", e);
                }
                return;
            }
        }
        LanriLorLog.warn("No beacon response was received from the server.");
    }

}
