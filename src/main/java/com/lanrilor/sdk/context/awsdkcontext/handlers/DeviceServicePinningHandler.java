/*
 * Checks the secure channel to the device-service host when the model has a server URL and the
 * refresh under the device-service pin key is due. The check goes through the dispatcher with the
 * HMAC token and this handler as the callback. A Boolean.TRUE result stamps the key's refresh
 * time. Failures and any other result still proceed, so this step does not stop the chain.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.text.TextUtils;

import com.lanrilor.certpinning.PinningState;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.login.ManagedAppChainHost;
import com.lanrilor.util.LanriLorLog;

import java.util.concurrent.TimeUnit;

public class DeviceServicePinningHandler extends SDKBaseHandler implements SdkContextOperations.ResultCallback {

    private static final String TAG = "ConsoleCertPinningHandler";
    private ManagedAppChainHost contextRef;
    private SDKDataModel model;
    /**
     * Public key for the model's refresh timestamp; isRefreshDue compares it against
     * PinningState's refresh interval in milliseconds.
     */
    public static final String DS_PINS_KEY = "_ds_pins";

    public DeviceServicePinningHandler(ManagedAppChainHost contextRef, SdkContextOperations.ResultCallback callback){
        this.contextRef =  contextRef;
    }

    @Override
    public void onError(LanriLorSDKException e) {
        LanriLorLog.error(TAG, "exception while trying to cert pin device serevice host ", e);
        proceed(model);
    }

    @Override
    public void handle(SDKDataModel model) {
        this.model = model;
        logStart(model);
        if(TextUtils.isEmpty(model.getServerUrl())){
            proceed(model);
        } else {
            long refreshInterval = PinningState.getRefreshInterval();
            if (model.isRefreshDue(DS_PINS_KEY, refreshInterval, TimeUnit.MILLISECONDS)) {
                try {
                    dispatcher.checkSecureChannel(0, contextRef.getContext(), model.getServerUrl(), model.getHmacToken(), this);
                } catch (LanriLorSDKException e) {
                    onError(e);
                }
            } else {
                proceed(model);
            }
        }
    }

    @Override
    public void onResult(int requestId, Object result) {
        if(result == Boolean.TRUE) {
            model.setRefreshTimeStamp(DS_PINS_KEY);
        }
        proceed(model);
    }
}
