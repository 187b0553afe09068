/*
 * Fetches pinned public keys from the device-services certificate-pinning endpoint with the given
 * HMAC header attached, and parses the JSON reply into the public pinnedKeys field.
 */
package com.lanrilor.certpinning.service;

import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.LanriLorLog;

import org.json.JSONException;
import org.json.JSONObject;

public class DSPinnedPublicKeyMessage extends HttpGetMessage {

    static final String ENDPOINT_PATH = "/DeviceServices/CertificatePinningEndpoint";
    private static final String TAG = "DSPinnedPublicKeyMessage";
    public PinnedKeyMap pinnedKeys;
    private String baseUrl;

    public DSPinnedPublicKeyMessage(String baseUrl, HMACHeader requestHeader) {
        super("");

        this.baseUrl = baseUrl;
        setHMACHeader(requestHeader);
    }

    @Override
    public ServerAddress getServerAddress() {

        // prepend a scheme when the address has none
        if (!baseUrl.toLowerCase().startsWith("https://") && !baseUrl.toLowerCase().startsWith("http://"))
            baseUrl = "https://" + baseUrl;

        return ServerAddress.fromString(baseUrl + ENDPOINT_PATH, true);

    }

    @Override
    public void onResponse(byte[] response) {

        try {

            JSONObject jsonObject = new JSONObject(new String(response));
            pinnedKeys = new PinnedKeyMap(jsonObject);

        } catch (JSONException e) {

            // On unparseable JSON the error is logged and pinnedKeys keeps its previous value,
            // which is null on a fresh message.
            LanriLorLog.error(TAG, "could not parse trust service response", e);

        }

    }

}
