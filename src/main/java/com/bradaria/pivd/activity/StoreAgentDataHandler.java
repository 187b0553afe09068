/*
 * Parses the agent's JSON string and copies its server URL, group, user, email and HMAC fields
 * into the SDKDataModel passed to handle. It also marks the server as anchor-sourced and the auth
 * mode as SSO-disabled. The device UID goes to the device store instead of the model. Afterwards
 * the model is handed to proceed, unless parsing userId throws.
 */
package com.bradaria.pivd.activity;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler;
import com.lanrilor.util.LanriLorLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills an SDKDataModel from a JSON string given at construction, then hands the model to proceed.
 */
public class StoreAgentDataHandler extends SDKBaseHandler
{
    private static final String TAG = "StoreAgentDataHandler";

    public static final String KEY_UDID = "udid";
    public static final String KEY_SERVER_URL = "serverUrl";
    public static final String KEY_GROUP_ID = "groupId";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_HMAC = "hmac";

    private String json;
    private Context context;

    public StoreAgentDataHandler(@NonNull String json, @NonNull Context context)
    {
        this.json = json;
        this.context = context;
    }

    @Override
    public void handle(SDKDataModel sdkDataModel)
    {
        try
        {
            // Keys are read in order, and a missing key throws JSONException. Fields read before
            // that key stay set, later ones are untouched, and proceed still runs.
            JSONObject jsonObject = new JSONObject(json);
            String aduID = jsonObject.getString(KEY_UDID);
            LanriLorDevice.saveDeviceUid(context, aduID);
            sdkDataModel.setServerUrl(jsonObject.getString(KEY_SERVER_URL));
            sdkDataModel.setServerSource(SDKDataModel.ServerSource.ANCHOR);
            sdkDataModel.setGroupId(jsonObject.getString(KEY_GROUP_ID));
            sdkDataModel.setUsername(jsonObject.getString(KEY_USERNAME));
            // userId arrives as a string. A non-numeric value throws NumberFormatException, which
            // the JSONException catch does not handle, so proceed is not reached.
            sdkDataModel.setUserId(Long.parseLong(jsonObject.getString(KEY_USER_ID)));
            sdkDataModel.setAuthMode("ssoDisabled");
            sdkDataModel.setEmail(jsonObject.getString(KEY_EMAIL));
            sdkDataModel.setHmacToken(jsonObject.getString(KEY_HMAC).getBytes());
        }
        catch (JSONException e)
        {
            LanriLorLog.error(TAG, "");
        }
        proceed(sdkDataModel);
    }
}
