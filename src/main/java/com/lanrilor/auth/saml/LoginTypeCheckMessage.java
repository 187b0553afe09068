/*
 * Requests, over GET, how the client should authenticate against an enrollment server. It
 * overrides HttpGetMessage hooks: getServerAddress and getCustomHttpHeaders describe the request,
 * and onResponse and handleUnauthorizedResponse take the result. getLoginType then derives a code
 * from the response status, and getRedirectUrl returns what onResponse parsed.
 */
package com.lanrilor.auth.saml;

import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.LanriLorLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTypeCheckMessage  extends HttpGetMessage {
    private static final String TAG = "LoginTypeCheckMsgV1";
    private static final String ENDPOINT_PATH = "/deviceservices/AuthenticationEndpoint.aws";

    private static final String KEY_ACTIVATION_CODE = "ActivationCode";
    private static final String KEY_UDID = "Udid";
    private static final String KEY_DEVICE_TYPE = "DeviceType";
    private static final String KEY_BUNDLE_ID = "BundleId";
    private static final String KEY_REQUESTING_APP = "RequestingApp";
    private static final String KEY_AUTHENTICATION_GROUP = "AuthenticationGroup";
    private static final String KEY_AUTHENTICATION_TYPE = "AuthenticationType";
    private static final String KEY_REDIRECT_URL = "RedirectUrl";

    /**
     * Sent as the RedirectUrl header and also matched by SamlFragment to catch the redirect that
     * ends the SAML flow.
     */
    public static final String ENROLL_URI_PREFIX = "lanrilor://enroll?";
    protected boolean authenticated;
    protected String redirectUrl;
    private String serverAddress;
    private String activationCode;
    private String udid;
    private String bundleId;

    public LoginTypeCheckMessage(String enrollmentServer, String groupId, String deviceId, String bundleId) {
        super("");
        this.serverAddress = enrollmentServer;
        this.activationCode = groupId;
        this.udid = deviceId;
        this.bundleId = bundleId;
    }

    /**
     * getString throws when RedirectUrl is absent or null. The exception is only logged, which
     * leaves redirectUrl unchanged (null on a fresh message).
     */
    private void parseResponse(byte[] response) {
        try {
            JSONObject responseJson = new JSONObject(new String(response));
            redirectUrl = responseJson.getString(KEY_REDIRECT_URL);
        } catch (JSONException e) {
            LanriLorLog.error(TAG, "Json exception while parsing login type check message response", e);
        }
    }

    /**
     * Derived from the status code alone: 401 gives 4, 200 gives 2 and anything else gives -1, so
     * this result does not depend on the body.
     */
    public int getLoginType() {
        return getResponseStatusCode() == 401 ? 4 :
                getResponseStatusCode() == 200 ? 2 : -1;
    }

    protected String getEndpointPath() {
        return ENDPOINT_PATH;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    /**
     * Builds a new map on each call. bundleId is sent under three keys, and DeviceType and
     * AuthenticationType are fixed strings.
     */
    @Override
    protected Map<String, String> getCustomHttpHeaders() {
        Map<String, String> map = new HashMap<String, String>();
        map.put(KEY_ACTIVATION_CODE, activationCode);
        map.put(KEY_UDID, udid);
        map.put(KEY_DEVICE_TYPE, "5");
        map.put(KEY_BUNDLE_ID, bundleId);
        map.put(KEY_REQUESTING_APP, bundleId);
        map.put(KEY_AUTHENTICATION_GROUP, bundleId);
        map.put(KEY_AUTHENTICATION_TYPE, "1");
        map.put(KEY_REDIRECT_URL, ENROLL_URI_PREFIX);
        return map;
    }

    @Override
    public ServerAddress getServerAddress() {
        if (!serverAddress.startsWith("http://") && !serverAddress.startsWith("https://")) {
            serverAddress = "https://"+serverAddress;
        }
        ServerAddress serverAddress = ServerAddress.parse(this.serverAddress, true);
        serverAddress.setPath(getEndpointPath());
        return serverAddress;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Runs the parent's handling first, then passes the connection's error stream to
     * translateServerResponse; an IOException there is logged, not rethrown.
     */
    @Override
    protected void handleUnauthorizedResponse(HttpURLConnection urlConnection) {
        super.handleUnauthorizedResponse(urlConnection);
        try {
            translateServerResponse(urlConnection.getErrorStream());
        } catch (IOException e) {
            LanriLorLog.error(TAG, "IOException while parsing UnauthorizedResponse", e);
        }
    }

    /**
     * authenticated is set before parsing, so it stays true even when the body fails to parse.
     */
    @Override
    public void onResponse(byte[] responseData) {
        authenticated = true;
        parseResponse(responseData);
    }
}
