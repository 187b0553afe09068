/*
 * Builds and sends an HTTP POST that reports a certificate pinning failure for one host to a
 * server. The body is a JSON object holding the host name, and the headers carry a fixed device
 * type and the device UID. The target address comes from the server URL, with the host filled into
 * the endpoint's url query parameter. getServerAddress may rewrite serverUrl in place, so anything
 * that reads it later sees the prefixed form.
 */
package com.lanrilor.certpinning;

import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.LanriLorLog;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class CertFailureReportMessage extends HttpPostMessage {
    private static final String LOG_TAG = "CertFailureRptMsg";

    private static final String ENDPOINT_PATH = "/DeviceServices/CertificatePinningReportingEndpoint?url=%s";
    private static final String DEVICE_TYPE_HEADER = "deviceType";

    private static final String DEVICE_UID_HEADER = "aw-device-uid";

    private final String host;

    private final String deviceUid;

    /**
     * Not final because getServerAddress adds a missing scheme to it in place.
     */
    private String serverUrl;

    CertFailureReportMessage(String appServerUrl, String host, String deviceUid) {
        super("");
        this.serverUrl = appServerUrl;
        this.host = host;
        this.deviceUid = deviceUid;
    }

    @Override
    public String getContentType() {
        return null;
    }

    @Override
    protected Map<String, String> getCustomHttpHeaders() {
        final HashMap<String, String> headers = new HashMap<>();
        // The device type is sent as the fixed string "5" on every report.
        headers.put(DEVICE_TYPE_HEADER, "5");
        headers.put(DEVICE_UID_HEADER, deviceUid);
        return headers;
    }

    @Override
    public byte[] getPostData() {
        JSONObject data = new JSONObject();
        try {
            data.put("hostname", host);
        } catch (JSONException e) {
            // A JSONException is turned into an unchecked exception so the overridden method can
            // keep its signature.
            throw new IllegalArgumentException("could not create json object for post data", e);
        }
        // getBytes() with no argument encodes with the platform default charset.
        return data.toString()
                   .getBytes();
    }

    @Override
    public ServerAddress getServerAddress() {
        if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://"))
            serverUrl = "https://" + serverUrl;

        ServerAddress address = ServerAddress.fromUrl(serverUrl, false);
        // Sets the path to the endpoint path, with the host substituted for %s in the url query
        // parameter.
        address.setPath(String.format(ENDPOINT_PATH, host));
        return address;
    }

    @Override
    protected TrustType getTrustType() {
        return TrustType.DEFAULT;
    }

    @Override
    public void send() throws MalformedURLException {
        LanriLorLog.info(LOG_TAG, "sending certificate pinning error to %s", serverUrl);
        super.send();
    }
}
