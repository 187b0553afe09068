package com.lanrilor.login.net;

import android.content.Context;
import androidx.core.util.Pair;

import com.lanrilor.core.R;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.LanriLorLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the auto-discovery service which console and group id serve an email domain. The reply is
 * {"EnrollmentUrl": url, "GroupId": id}. The service's address is the string setting
 * awsdk_autodiscovery_url, or the system property lanrilor.autodiscovery.url when set.
 */
public class GetServerUrlGroupIdByEmailMessage extends HttpGetMessage {
    private static final String TAG = "ServerByEmailMessage";
    private static final String DISCOVERY_PATH = "/autodiscovery/awmdmsdk/v1/domain/%s";

    private final String domain;
    private final Context context;
    private Pair<String, String> serverUrlGroupId;

    public GetServerUrlGroupIdByEmailMessage(String userAgent, String domain, Context context) {
        super(userAgent);
        this.domain = domain;
        this.context = context;
    }

    /**
     * @return the console URL and group id, or null when the domain is unknown.
     */
    public Pair<String, String> getServerUrlGroupId() {
        return serverUrlGroupId;
    }

    @Override
    public ServerAddress getServerAddress() {
        String discoveryUrl = System.getProperty("lanrilor.autodiscovery.url",
                context.getString(R.string.awsdk_autodiscovery_url));
        ServerAddress address = ServerAddress.from(discoveryUrl, true);
        address.addPath(String.format(DISCOVERY_PATH, domain));
        return address;
    }

    @Override
    public void onResponse(byte[] data) {
        if (getResponseStatusCode() != 200 || data == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(data));
            serverUrlGroupId = new Pair<>(json.optString("EnrollmentUrl"), json.optString("GroupId"));
        } catch (JSONException e) {
            LanriLorLog.error(TAG, "Unable to parse the auto-discovery response", e);
        }
    }
}
