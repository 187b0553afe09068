package com.lanrilor.net;

import com.lanrilor.util.LanriLorLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Asks the console for the information it holds on one user of the device the HMAC header signs
 * for; SdkContextOperations.fetchUserInformation keeps the user name it answers with.
 */
public class UserInformationMessage extends HttpGetMessage {

    private static final String TAG = "UserInformationMessage";
    private static final String USER_PATH_FORMAT = "/deviceservices/awmdmsdk/v1/platform/5/user/%d/information";
    private static final String KEY_USER_NAME = "UserName";

    private final long userId;
    private final String serverUrl;
    private final UserInfo userInfo = new UserInfo();

    public UserInformationMessage(long userId, String serverUrl, HMACHeader hmacHeader) {
        super("");
        this.userId = userId;
        this.serverUrl = serverUrl;
        setHMACHeader(hmacHeader);
    }

    @Override
    public ServerAddress getServerAddress() {
        ServerAddress address = ServerAddress.create(serverUrl, true);
        address.setPath(String.format(Locale.US, USER_PATH_FORMAT, userId));
        return address;
    }

    @Override
    protected String getContentType() {
        return "application/json";
    }

    @Override
    public void onResponse(byte[] data) {
        if (getResponseStatusCode() != HttpURLConnection.HTTP_OK || data == null) {
            return;
        }
        try {
            userInfo.userName = new JSONObject(new String(data)).optString(KEY_USER_NAME, "");
        } catch (JSONException e) {
            LanriLorLog.error(TAG, "could not parse the user information", e);
        }
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * The user information the console answered with; empty fields when it gave none.
     */
    public static class UserInfo {
        public String userName = "";
    }
}
