/*
 * Sends a group ID to the server as a JSON POST for validation and reads back a numeric status
 * code. The constructor appends a fixed validation path to the server address, and
 * getServerAddress parses that URL. getPostData sends empty Header and Device objects with the
 * group ID. onResponse parses the reply, saves the reported server version through AppInfoUtils,
 * and copies Status.Code into statusCode for getStatusCode.
 */
package com.lanrilor.login.net;

import android.text.TextUtils;

import com.lanrilor.core.Preconditions;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.AppInfoUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link HttpPostMessage} implementation to send group ID to the server for validation.
 */
public class ValidateGroupIdMessage extends HttpPostMessage {
    private static final String TAG = "ValidateGroupIdMessage";

    private static final String HEADER_KEY = "Header";
    private static final String DEVICE_KEY = "Device";
    private static final String STATUS_KEY = "Status";
    private static final String CODE_KEY = "Code";
    private static final String GROUP_ID_KEY = "GroupId";
    private static final String VALIDATE_PATH = "/deviceservices/enrollment/airwatchenroll.aws/validategroupidentifier";

    /**
     * Expected values of Status.Code; statusCode stays 0, matching neither, until a code is
     * parsed.
     */
    public final static int GROUP_ID_VALID = 1;
    public final static int GROUP_ID_INVALID = 2;

    /**
     * transient keeps the parsed reply out of Java serialization; it stays null until onResponse
     * parses a non-empty JSON body.
     */
    private transient JSONObject response;
    private String url;
    private String groupId;
    private int statusCode = 0;


    public ValidateGroupIdMessage(String serverAddress, String groupId) {
        // The superclass receives an empty string; the real target comes from url through
        // getServerAddress.
        super("");
        this.url = buildValidateUrl(serverAddress);
        this.groupId = groupId;
    }

    private String buildValidateUrl(String serverAddress) {
        // Plain concatenation: no separator is added or removed between the address and the path.
        return (serverAddress + VALIDATE_PATH);
    }

    private void setStatusCode(int statusCode){
        this.statusCode = statusCode;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public byte[] getPostData() {
        JSONObject json = new JSONObject();
        JSONObject header = new JSONObject();
        JSONObject device = new JSONObject();

        // Stays null if building the JSON throws, so the caller then gets null rather than a
        // partial body.
        byte[] payload = null;

        try {
            json.put(HEADER_KEY, header);
            json.put(DEVICE_KEY, device);
            // JSONObject.put with a null value removes the key, so a null groupId omits GroupId
            // from the body.
            json.put(GROUP_ID_KEY, groupId);

            payload = json.toString().getBytes();
        } catch (JSONException e) {
            LanriLorLog.error("ValidateGroupIdMessage: There was an error in forming the base JSON request message.", e);
        }
        return payload;

    }

    @Override
    public ServerAddress getServerAddress() {
        return ServerAddress.fromUrl(this.url, true);
    }

    @Override
    public void onResponse(byte[] data) {
        Preconditions.requireNonNull(data);

        String stringResponse = new String(data);

        if (false == TextUtils.isEmpty(stringResponse))
        {
            try {
                this.response = new JSONObject(stringResponse);
            } catch (JSONException e) {
                LanriLorLog.error(TAG, "There was an error in parsing the JSON from the response from LanriLor.", e);
            }
        }
        else
        {
            LanriLorLog.warn(TAG, "No response was received from the server.");
        }

        // If the body was empty or not JSON, response stays as it was, so the Status lookup may
        // be skipped and statusCode keeps its previous value, 0 on a fresh message.
        try
        {
            // Runs whether or not the body parsed, so the version is saved even when no status can
            // be read.
            final String consoleVersion = getServerVersion();
            AppInfoUtils.saveConsoleVersion(consoleVersion);

            // getJSONObject throws when the parsed reply lacks Status, and getInt throws when Code
            // is missing; either way the catch leaves statusCode unchanged.
            JSONObject status = this.response != null ? this.response.getJSONObject(STATUS_KEY) : null;
            if (status != null)
            {
                final int code = status.getInt(CODE_KEY);
                setStatusCode(code);
            }
        } catch (JSONException e) {
            LanriLorLog.error("ValidateGroupIdMessage: There was an error in accessing the data from JSON response message.", e);
        }
    }


}
