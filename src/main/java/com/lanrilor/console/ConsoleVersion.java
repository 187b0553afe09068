/*
 * Fetches the console's version with an HTTP GET to a discovery URL built from the server URL. The
 * HttpGetMessage base class performs the request through send, and onResponse reads one JSON
 * string from the reply into a field that getConsoleVersion returns. That field stays null until a
 * 200 response carrying the expected key has been handled. send catches and logs every exception,
 * so callers learn of a failure only through that null.
 */
package com.lanrilor.console;

import com.lanrilor.core.AppConstants;
import com.lanrilor.core.Preconditions;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.LanriLorLog;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsoleVersion extends HttpGetMessage {
    private static final String DISCOVER_PATH = "/awdiscover/";
    private String consoleUrl;
    private String consoleVersion;

    public ConsoleVersion(String baseUrl, String serverUrl) {
        super(baseUrl);
        setConsoleUrl(serverUrl);
    }

    private void setConsoleUrl(String serverUrl) {
        // The path starts with a slash, so a server URL that already ends in one produces two
        // slashes before awdiscover.
        this.consoleUrl = serverUrl + DISCOVER_PATH;
        LanriLorLog.info("Console URL : " + this.consoleUrl);
    }

    public String getConsoleVersion() {
        return this.consoleVersion;
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }

    @Override
    public ServerAddress getServerAddress() {
        // The target comes from consoleUrl, which the constructor sets, so it is ready before any
        // send.
        return ServerAddress.fromUrl(this.consoleUrl, true);
    }

    @Override
    public void onResponse(byte[] response) {
        Preconditions.requireNonNull(response);
        // Any status other than 200 is logged and returns without touching consoleVersion; 500
        // only adds a second log line.
        if (getResponseStatusCode() != 200) {
            LanriLorLog.error(String.format("Console Version HTTP Response Status Code: %s", new Object[]{Integer.valueOf(getResponseStatusCode())}));
            if (getResponseStatusCode() == 500) {
                LanriLorLog.error("Cosole Version HTTP Response Status Code: 500.");
                return;
            }
            return;
        }
        // new String(byte[]) decodes with the platform default charset.
        String responseString = new String(response);
        LanriLorLog.info("Response : " + responseString);
        try {
            // The version is read from the key equal to AppConstants.LANRILOR_NAME; a missing key
            // or non-JSON body lands in the catch and leaves consoleVersion unset.
            this.consoleVersion = new JSONObject(responseString).getString(AppConstants.LANRILOR_NAME);
        } catch (JSONException jsonExcep) {
            LanriLorLog.error("Jason Exception while parsing Console version : " + jsonExcep);
        }
    }

    @Override
    public void send() {
        try {
            super.send();
        } catch (MalformedURLException malformedExcep) {
            LanriLorLog.error("Error retrieving Cosole Version - Malformed URL : ", malformedExcep);
        } catch (Exception e) {
            LanriLorLog.error("Error retrieving Cosole Version  : ", e);
        }
    }
}
