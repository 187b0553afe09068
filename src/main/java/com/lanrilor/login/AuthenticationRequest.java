/*
 * Builds an XML authentication request, sends it through HttpPostMessage, and turns the reply into
 * an AuthenticationResponse. The class works by overriding the base class's hooks:
 * getServerAddress sets the endpoint path, getPostData assembles the XML body from the
 * credentials, device id and package name, onPostSend overwrites that body's characters, and
 * onResponse parses the JSON reply. getPostData must run before onPostSend, because the buffer
 * that clearBuffer walks is created only in buildRequestBody. The parsed result is read back
 * through getResponse, which stays null until a non-empty reply arrives.
 */
package com.lanrilor.login;

import android.content.Context;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.core.Preconditions;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.LanriLorLog;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible for making
 * request to the authentication endpoint.
 *
 * The actual make of http request and
 * response is handled by {@link HttpPostMessage}
 */
public class AuthenticationRequest extends HttpPostMessage {

    private static final String ENDPOINT_PATH = "/deviceservices/AuthenticationEndpoint.aws";
    private AuthenticationResponse response = null;
    private final String className = AuthenticationRequest.class.getSimpleName();
    private Credentials credentials;
    /**
     * Holds the most recently built body so that clearBuffer can overwrite it after sending; it is
     * null until buildRequestBody has run.
     */
    private StringBuilder requestBuffer;
    private Context context;
    private int authType;
    private ServerAddress endpoint;
    private String activationCode;
    private String responseText;

    public AuthenticationRequest(final Context context, final Credentials credentials, final String token, final int authType, final ServerAddress endpoint, final String activationCode) {
        super(token);
        this.credentials = credentials;
        this.context = context;
        this.authType = authType;
        this.endpoint = endpoint;
        this.activationCode = activationCode;
    }

    /**
     * Creates a new buffer on each call, replacing the previous one. When authType is 2 it sends
     * the username, the password, the activation code and the package name; any other value sends
     * the password chars as the authorization code instead. Both branches then add the device id,
     * device type 5, authentication type 2 and the package name as the group.
     */
    private String buildRequestBody() {
        requestBuffer = new StringBuilder();
        requestBuffer.append("<AWAuthenticationRequest>");
        if (authType == 2) {
            requestBuffer.append("<Username>")
                    .append(wrapCData(credentials.getUsername()))
                    .append("</Username>");

            requestBuffer.append("<Password>")
                    .append(wrapCDataChars(credentials.getPassword()))
                    .append("</Password>");
            requestBuffer.append("<ActivationCode>")
                    .append(wrapCData(activationCode))
                    .append("</ActivationCode>");
            requestBuffer.append("<BundleId>")
                    .append(wrapCData(context.getPackageName()))
                    .append("</BundleId>");
        } else {
            requestBuffer.append("<AuthorizationCode>")
                    .append(wrapCDataChars(credentials.getPassword()))
                    .append("</AuthorizationCode>");
        }
        requestBuffer.append("<Udid>")
                .append(wrapCData(LanriLorDevice.getAwDeviceUid(context)))
                .append("</Udid>");
        requestBuffer.append("<DeviceType>")
                .append("5")
                .append("</DeviceType>");
        requestBuffer.append("<AuthenticationType>")
                .append("2")
                .append("</AuthenticationType>");
        requestBuffer.append("<AuthenticationGroup>")
                .append(wrapCData(context.getPackageName()))
                .append("</AuthenticationGroup>");
        requestBuffer.append("</AWAuthenticationRequest>");

        return requestBuffer.toString();
    }

    /**
     * A null argument is concatenated as the text "null". For example, "x]]>y" becomes
     * "<![CDATA[x]]]]><![CDATA[>y]]>".
     */
    public static String wrapCData(String data) {
        // a "]]>" inside the data would close the section early, so it is split across two sections
        String safeData = data == null ? null : data.replace("]]>", "]]]]><![CDATA[>");
        return "<![CDATA[" + safeData + "]]>";
    }

    /**
     * Builds the same output as wrapCData but works on a char array, so the password chars are
     * appended one by one without first making a String. For "a]]>b", a new section is opened just
     * before the '>' and the result is "<![CDATA[a]]]]><![CDATA[>b]]>". A null array throws
     * NullPointerException at data.length.
     */
    public static StringBuffer wrapCDataChars(char[] data) {
        StringBuffer cdataChars = new StringBuffer("<![CDATA[");
        for (int i = 0; i < data.length; i++) {
            // a "]]>" inside the data would close the section early, so it is split across two sections
            if (data[i] == '>' && i >= 2 && data[i - 1] == ']' && data[i - 2] == ']') {
                cdataChars.append("]]><![CDATA[");
            }
            cdataChars.append(data[i]);
        }
        cdataChars.append("]]>");
        return cdataChars;
    }

    /**
     * Overwrites every character with '\0' but keeps the length unchanged; only requestBuffer
     * itself is affected.
     */
    private void clearBuffer() {
        for (int i = 0; i < requestBuffer.length(); i++) {
            requestBuffer.setCharAt(i, '\0');
        }
    }

    @Override
    public String getContentType() {
        return "UTF-8";
    }

    @Override
    protected Map<String, String> getCustomHttpHeaders() {
        Map<String, String> customHeaders = new HashMap<String, String>(1);
        // Request : json response
        customHeaders.put("Accept", "application/json");
        return customHeaders;
    }

    @Override
    public byte[] getPostData() {
        // String.getBytes() with no argument encodes using the platform default charset.
        return buildRequestBody().getBytes();
    }

    @Override
    public ServerAddress getServerAddress() {
        // Changes the path on the ServerAddress object passed to the constructor, so every holder
        // of that object sees the new path.
        endpoint.setPath(ENDPOINT_PATH);
        return endpoint;
    }

    public AuthenticationResponse getResponse() {
        return response;
    }

    @Override
    protected void onPostSend() {
        clearBuffer();
    }

    /**
     * Handle server response.
     *
     * @param response
     */
    @Override
    public void onResponse(byte[] response) {
        Preconditions.requireNonNull(response);
        responseText = new String(response);
        // An empty body skips parsing and leaves response null, so callers of getResponse must
        // handle null.
        boolean canParseResponse = !("".equals(responseText));
        if (canParseResponse) {
            try {
                String logMessage = "AuthenticationRequest Response: " + responseText;
                // The object is assigned before parsing, so if parsing throws, getResponse still
                // returns it with whatever fields were set before the failure.
                this.response = new AuthenticationResponse();
                this.response.parseJsonResponse(responseText);
            } catch (Exception e) {
                LanriLorLog.error("Unable to parse server response.", e);
            }

        }
    }
}
