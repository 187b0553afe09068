/*
 * Builds beacon payloads for callers that pass arbitrary string extras. Each extra with a
 * non-empty key and value is added at top level, and BundleId is set to the app's package name.
 * AWVersion is the app's version name, or "Unknown" if it is empty. App, device and network hooks
 * add nothing, and no location is supplied, so GPSData is never sent from this builder.
 */
package com.lanrilor.bizlib.beacon;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.lanrilor.util.AppInfoUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public  class ExtrasBeaconPayloadBuilder extends BeaconPayloadBuilder {

    private Map<String, String> extraParams;

    public ExtrasBeaconPayloadBuilder(Context context, @Nullable Map<String, String> extraParams) {
        super(context);
        this.extraParams = extraParams;
    }

    @Override
    protected void addDeviceDetails(JSONObject payloadJSON) throws JSONException {

    }

    @Override
    protected void addAppDetails(JSONObject payloadJSON) throws JSONException {

    }

    @Override
    protected void addUserDetails(JSONObject payloadJSON) throws JSONException {
        // An entry such as {"Team": ""} is skipped and {"Team": "Ops"} is added. Keys that clash
        // with standard fields written later in buildPayload, such as Model, are overwritten.
        if(extraParams != null){
            for(Map.Entry<String, String> entry : extraParams.entrySet()){

                if(!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())){
                    payloadJSON.put(entry.getKey(), entry.getValue());
                }
            }
        }

    }

    @Override
    protected void addNetworkDetails(JSONObject payloadJSON) throws JSONException {

    }

    @Override
    protected void addExtraFields(JSONObject payload) throws JSONException {
        payload.put(BeaconPayloadBuilder.KEY_BUNDLE_ID, context.getPackageName());
    }

    @Override
    protected String getFriendlyName() {
        String version = AppInfoUtils.getAppVersionName(context, context.getPackageName());
        return TextUtils.isEmpty(version) ? "Unknown" : version;
    }

    @Override
    protected Location getLocation() {
        return null;
    }
}
