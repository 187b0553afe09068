/*
 * Supplies what the event upload needs: an HMAC header built from the SDK data model's token, the
 * app package name and the device UID, and the server host read from the SDK context's console
 * preferences.
 */
package com.lanrilor.log.eventreporting;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;

import org.koin.java.KoinJavaComponent;

public class SecurePrefMessageData implements LogSendMessageData {
    private SDKDataModel dataModel;
    private Context context;

    public SecurePrefMessageData(Context context) {
        // The data model is resolved once from Koin when the object is built, while the host is
        // read again on each call.
        dataModel = KoinJavaComponent.get(SDKDataModel.class);
        this.context = context.getApplicationContext();
    }

    private SharedPreferences getStorage() {
        return SDKContextHolder.getInstance().getConsolePreferences();
    }

    @Override
    public HMACHeader getHmacHeader() {
        return new HMACHeader(dataModel.getHmacToken(), context.getPackageName(), LanriLorDevice.getAwDeviceUid(context));
    }

    @Override
    public String getServerUrl() {
        SharedPreferences prefs = getStorage();
        // Falls back to an empty host when none has been stored.
        return prefs.getString("host", "");
    }
}
