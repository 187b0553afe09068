/*
 * Queries the device-services trust-service settings endpoint, validated with the system trust
 * specs rather than pinned keys. A 200 reply marks the message valid and, when the body is
 * non-empty, reads its "Uri" field; any other status marks it invalid. Callers read the outcome
 * afterwards through isValid and getUri.
 */
package com.lanrilor.certpinning.service;

import android.text.TextUtils;

import com.lanrilor.certpinning.TrustSpecs;
import com.lanrilor.core.Preconditions;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.LanriLorLog;

import org.json.JSONException;
import org.json.JSONObject;

public class TrustServiceDSMessage extends HttpGetMessage {

    static final String SETTINGS_PATH = "/deviceservices/TrustServiceSettings";
    private static final String TAG = "TrustServiceDSMessage";
    private String baseUrl;
    private String uri;
    private boolean valid;

    public TrustServiceDSMessage(String baseUrl) {

        super("");
        Preconditions.requireNonEmpty(baseUrl);
        this.baseUrl = baseUrl;

    }

    private void parseUri(String json) {

        try {
            JSONObject jsonObject = new JSONObject(json);
            // A body without a "Uri" string throws JSONException here; it is only logged, so uri
            // keeps its previous value while valid stays true.
            uri = jsonObject.getString("Uri");
        } catch (JSONException e) {
            LanriLorLog.error(TAG, "error parsing response", e);
        }

    }

    public String getUri() {
        return uri;
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public ServerAddress getServerAddress() {

        if (!baseUrl.startsWith("http") && !baseUrl.startsWith("https"))
            baseUrl = "https://" + baseUrl;

        ServerAddress serverAddress = ServerAddress.fromString(baseUrl, true);
        serverAddress.setPath(SETTINGS_PATH);
        return serverAddress;

    }

    @Override
    protected TrustSpecs getTrustSpecs() {
        return TrustSpecs.SystemTrustSpecs.INSTANCE;
    }

    @Override
    public void onResponse(byte[] response) {

        // The superclass handling runs first, and validity then depends only on the status code
        // from getResponseStatusCode.
        super.onResponse(response);

        int responseCode = getResponseStatusCode();
        if (responseCode == 200) {

            valid = true;
            String responseString = new String(response);
            String responseLog = "response :" + responseString;
            if (!TextUtils.isEmpty(responseString))
                parseUri(responseString);

        } else {

            valid = false;

        }


    }
}
