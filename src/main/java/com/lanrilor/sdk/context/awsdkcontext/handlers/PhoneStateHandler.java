/*
 * Asks the UI host, with code 10, to request READ_PHONE_STATE before the chain continues. It does
 * so only below Android O, when the device UDID is not yet initialised, telephony is present and
 * the permission is not granted. Otherwise it proceeds at once.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.enrollment.BaseUiHandler;

public class PhoneStateHandler extends BaseUiHandler {
    private Context appContext;

    public PhoneStateHandler(final BaseUiHandler.UiHost navigator, final Context context){
        super(navigator);
        // Keeps only the application context, not the context that was passed in.
        appContext = context.getApplicationContext();
    }

    protected boolean hasPhoneHardware(){
        TelephonyManager telMgr = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager and PHONE_TYPE_NONE both count as no phone hardware.
        return telMgr != null && telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    protected boolean needsPhonePermission(){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                && !sdkData.isDeviceUdidInitialized(appContext)
                && hasPhoneHardware()
                && ContextCompat.checkSelfPermission(appContext,
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void handle(SDKDataModel model) {
        // Stored first because needsPhonePermission reads sdkData.
        this.sdkData = model;
        logStart(model);
        if(needsPhonePermission()){
            navigator.navigate(10, this);
        } else {
            proceed(model);
        }
    }
}
