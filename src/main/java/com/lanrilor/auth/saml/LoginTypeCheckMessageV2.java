/*
 * Queries the newer authentication-type endpoint and reads the login type from the JSON body
 * instead of from the HTTP status. It reuses the parent's headers and its address handling.
 */
package com.lanrilor.auth.saml;

import com.lanrilor.util.LanriLorLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTypeCheckMessageV2 extends LoginTypeCheckMessage {
    private static final String TAG_V2 = "LoginTypeCheckMsgV2";

    private static final String ENDPOINT_PATH_V2 = "/deviceservices/authenticationtype";

    private static final String TYPE_UNKNOWN = "UnKnown";
    private static final String TYPE_SAML = "Saml";
    private static final String TYPE_TOKEN = "Token";
    private String authenticationType;

    private static final String KEY_AUTHENTICATION_TYPE_V2 = "authenticationType";
    private static final String KEY_REDIRECT_URL_V2 = "redirectUrl";

    public LoginTypeCheckMessageV2(String enrollmentServer, String groupId, String deviceId, String bundleId) {
        super(enrollmentServer, groupId,  deviceId, bundleId);
    }

    /**
     * Being private, this does not replace the parent's parseResponse; onResponse is overridden
     * only so that this version runs. optString gives an empty string for a missing
     * authenticationType and null for a missing redirectUrl, without throwing.
     */
    private void parseResponse(byte[] response) {
        try {
            JSONObject responseJson = new JSONObject(new String(response));
            authenticationType = responseJson.optString(KEY_AUTHENTICATION_TYPE_V2);
            redirectUrl = responseJson.optString(KEY_REDIRECT_URL_V2, null);
        } catch (JSONException e) {
            LanriLorLog.error(TAG_V2, "Json exception while parsing login type check v2 message response", e);
        }
    }

    @Override
    public int getLoginType() {
        // Matched case-insensitively: UnKnown gives 2, Saml gives 4 and Token gives 3. Any other
        // value, an empty string, or null before a response gives -1.
        return TYPE_UNKNOWN.equalsIgnoreCase(authenticationType) ? 2 :
                TYPE_SAML.equalsIgnoreCase(authenticationType) ? 4 :
                        TYPE_TOKEN.equalsIgnoreCase(authenticationType) ? 3 : -1;
    }

    @Override
    protected String getEndpointPath() {
        return ENDPOINT_PATH_V2;
    }

    @Override
    public void onResponse(byte[] responseData) {
        authenticated = true;
        parseResponse(responseData);
    }
}
