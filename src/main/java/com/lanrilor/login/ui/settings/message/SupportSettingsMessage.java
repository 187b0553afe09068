/*
 * Builds a JSON POST that asks the server for support contact details and turns the reply into a
 * ServerIdentity. The request body nests the device type and uid under a "request" key and is sent
 * to a fixed support path on the server given to the constructor. After the exchange, onResponse
 * stores the email and telephone, and getSupportInfo hands them out. Before a successful response,
 * or after a parse failure, getSupportInfo yields an identity made of two empty strings.
 */
package com.lanrilor.login.ui.settings.message;

import androidx.annotation.NonNull;

import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.net.securechannel.SecureChannelMessage;
import com.lanrilor.sdk.context.awsdkcontext.identity.ServerIdentity;
import com.lanrilor.util.LanriLorLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportSettingsMessage extends HttpPostMessage implements SecureChannelMessage {

    private static final String TAG = "SupportSettingsMessage";
    private static final String SUPPORT_INFO_PATH = "/deviceservices/DeviceInfo.svc/GetSupportInfo";
    private static final String REQUEST_KEY = "request";
    private static final String DEVICE_TYPE_KEY = "DeviceType";
    private static final String UID_KEY = "Uid";
    private static final String EMAIL_KEY = "Email";
    private static final String TELEPHONE_KEY = "Telephone";
    /**
     * Null until onResponse parses a reply successfully; a later failed parse keeps whatever value
     * was stored before.
     */
    private ServerIdentity supportInfo;
    private final String serverAddress;
    private final String uid;

    public SupportSettingsMessage(@NonNull String serverAddress, @NonNull String uid) {
        super("");
        this.serverAddress = serverAddress;
        this.uid = uid;
    }

    @Override
    public String getEndpointName() {
        return "supportInfo";
    }

    public ServerIdentity getSupportInfo() {
        return supportInfo == null ? new ServerIdentity("", "") : supportInfo;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public byte[] getPostData() {
        JSONObject mainObject = new JSONObject();
        JSONObject requestObject = new JSONObject();
        try {
            // For uid "abc" the body is an object whose "request" member holds DeviceType 5 and
            // Uid "abc".
            requestObject.put(DEVICE_TYPE_KEY, 5);
            requestObject.put(UID_KEY, this.uid);
            mainObject.put(REQUEST_KEY, requestObject);
        } catch (JSONException e) {
            LanriLorLog.error(TAG, "failed to generate the support details request message");
            // abort the operation if there is something wrong with the request payload
            throw new RuntimeException(e);
        }
        // Encoded with the platform default charset.
        return mainObject.toString().getBytes();
    }

    @Override
    public ServerAddress getServerAddress() {
        // Parsed fresh on each call, so only the path is replaced; scheme, host and port come from
        // the constructor's string.
        ServerAddress serverAddress = ServerAddress.parse(this.serverAddress, false);
        serverAddress.setPath(SUPPORT_INFO_PATH);
        return serverAddress;
    }

    @Override
    public void onResponse(byte[] bytes) {
        String response = new String(bytes);
        try {
            // Malformed JSON, a missing "d" object, or a missing Email or Telephone throw
            // JSONException, which is only logged and leaves supportInfo unchanged.
            JSONObject responseObject = new JSONObject(response);
            // supportInfo resides inside the 'd' key
            JSONObject supportInfoObject = responseObject.getJSONObject("d");
            String email = supportInfoObject.getString(EMAIL_KEY);
            String telephone = supportInfoObject.getString(TELEPHONE_KEY);
            // The email goes first, then the phone, matching the supportEmail and supportPhone that the UI
            // reads.
            supportInfo = new ServerIdentity(email, telephone);
        } catch (JSONException e) {
            LanriLorLog.error(TAG, "failed to parse the json response from server", e);
        }
    }
}
