/*
 * Makes sure the model has a common ID and an operation-data UUID before the chain moves on. When
 * both are present, handle proceeds at once. Otherwise it asks SdkContextOperations for the P2P
 * details of the default common-ID channel, with itself as the callback. A successful fetch
 * (onResult) and a failed one (onError, which also catches an exception thrown while starting the
 * fetch) both end in ensureCommonIds, which fills any still-empty value with a fresh random one
 * and then proceeds.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.Context;
import android.text.TextUtils;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.p2p.CommonIdChannel;
import com.lanrilor.util.LanriLorLog;

import java.util.UUID;

/**
 * A chain handler that guarantees the presence of the common IDs before the chain continues.
 */
public class CommonIdHandler extends SDKBaseHandler implements SdkContextOperations.ResultCallback {
    private static final String TAG = "InitCommonIDHandler";
    private SDKDataModel model;
    private Context context;

    public CommonIdHandler(Context context) {
        this.context = context;
    }

    /**
     * Only fields that are still empty are filled, so a value already in the model is never
     * replaced.
     */
    private void ensureCommonIds(){
        if(TextUtils.isEmpty(model.getCommonId())){
            String randomGuid = LanriLorDevice.getRandomUid();
            model.setCommonId(randomGuid);
        }
        if(TextUtils.isEmpty(model.getOpDataUuid())){
            model.setOpDataUuid(UUID.randomUUID().toString());
        }
        proceed(model);
    }

    private Boolean isCommonIdMissing() {
        return TextUtils.isEmpty(model.getCommonId()) || TextUtils.isEmpty(model.getOpDataUuid());
    }

    @Override
    public void onError(LanriLorSDKException e) {
        LanriLorLog.warn(TAG, "Fetch Common ID exception", e);
        ensureCommonIds();
    }

    @Override
    public void handle(SDKDataModel model) {
        logStart(model);
        this.model = model;
        if (!isCommonIdMissing()) {
            proceed(model);
            return;
        }
        try {
            new SdkContextOperations().fetchP2pDetails(1, context, this, CommonIdChannel.getDefaultId());
        } catch (LanriLorSDKException e) {
            onError(e);
        }
    }

    @Override
    public void onResult(int requestId, Object result) {
        ensureCommonIds();
    }
}
