/*
 * Fetches the EULA the console wants shown, from the shared EULA path with no suffix. The request
 * is signed with an HMAC header when a session key is given. On a 200 reply the JSON is turned
 * into an EulaContent, which is kept only when its text is non-empty. Callers check isFetched
 * before using getEulaContent.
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
 * Fetches the EULA this app must show. The reply is {"EulaContentId": id, "EulaContent": html}.
 */
public class FetchEulaMessage extends HttpGetMessage {
    private static final String TAG = "FetchEulaMessage";

    private final String packageName;
    private final String serverUrl;
    private final String deviceUid;
    private final byte[] sessionKey;
    /**
     * Stays null until a reply passes every check in onResponse.
     */
    private EulaContent eulaContent;

    public FetchEulaMessage(String userAgent, String packageName, String serverUrl, String deviceUid, byte[] sessionKey) {
        super(userAgent);
        this.packageName = packageName;
        this.serverUrl = serverUrl;
        this.deviceUid = deviceUid;
        this.sessionKey = sessionKey;
    }

    public boolean isFetched() {
        return eulaContent != null;
    }

    public EulaContent getEulaContent() {
        return eulaContent;
    }

    @Override
    public ServerAddress getServerAddress() {
        return CheckEulaMessage.consoleAddress(serverUrl, String.format(CheckEulaMessage.EULA_PATH, deviceUid, packageName));
    }

    @Override
    public void send() throws MalformedURLException {
        if (sessionKey != null) {
            setHMACHeader(new HMACHeader(sessionKey, packageName, deviceUid));
        }
        super.send();
    }

    @Override
    public void onResponse(byte[] data) {
        if (getResponseStatusCode() != 200 || data == null) {
            return;
        }
        try {
            EulaContent content = new EulaContent(new JSONObject(new String(data)));
            // getId returns the EULA text. For {"EulaContentId": 7, "EulaContent": ""} the content
            // is dropped, so isFetched stays false.
            eulaContent = content.getId().isEmpty() ? null : content;
        } catch (JSONException e) {
            // A reply with no numeric EulaContentId throws from getLong and lands here, leaving
            // eulaContent unchanged.
            LanriLorLog.error(TAG, "Unable to parse the EULA response", e);
        }
    }

    /**
     * The EULA as the console sent it; the data model keeps it as JSON until it is accepted.
     */
    public static class EulaContent {
        private static final String ID_KEY = "EulaContentId";
        private static final String CONTENT_KEY = "EulaContent";

        private final long eulaId;
        private final String content;

        public EulaContent(JSONObject json) throws JSONException {
            // Required: a missing or non-numeric id throws JSONException out of the constructor.
            eulaId = json.getLong(ID_KEY);
            // An absent text becomes "", which onResponse treats as no EULA.
            content = json.optString(CONTENT_KEY, "");
        }

        /**
         * @return the EULA text (html) to show.
         */
        public String getId() {
            return content;
        }

        /**
         * @return the console's id of this EULA, sent back when it is accepted.
         */
        public long getTimeout() {
            // For {"EulaContentId": 7, ...} this returns 7, the id AcceptEulaMessage posts back.
            return eulaId;
        }

        public String toJsonString() {
            try {
                // Writes the same two keys the constructor reads, so the string can be parsed back
                // into an equal EulaContent. It returns "" if building fails.
                return new JSONObject().put(ID_KEY, eulaId).put(CONTENT_KEY, content).toString();
            } catch (JSONException e) {
                return "";
            }
        }
    }
}
