/*
 * Asks a peer app for credentials over the validate-credential channel, then continues the chain
 * whether the request succeeds or fails. The request is made only for a model that is not
 * first-time initialized, has common identity enabled and holds no password, and only if the
 * channel id is non-empty. Every other case proceeds at once.
 */
package com.lanrilor.sdk.context.awsdkcontext.enrollment;

import android.content.Context;
import android.text.TextUtils;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler;
import com.lanrilor.sdk.p2p.ValidateCredentialChannel;
import com.lanrilor.util.ArrayUtils;

/**
 * {@link PeerEnrollmentHandler} class is used to retrieve credentials from a peer app over the
 * validate-credential channel when no encryption key is set yet. Errors are ignored and the flow continues.
 */
public class PeerEnrollmentHandler extends SDKBaseHandler implements SdkContextOperations.ResultCallback {

    private Context context;
    private SdkContextOperations.ResultCallback listener;
    private SDKDataModel dataModel;

    public PeerEnrollmentHandler(Context context, SdkContextOperations.ResultCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onError(LanriLorSDKException e) {
        // Errors never stop the chain; the stored model is passed on as if the request had
        // finished.
        proceed(dataModel);
    }

    @Override
    public void handle(SDKDataModel dataModel) {
        this.dataModel = dataModel;
        logStart(dataModel);
        if (!dataModel.isFirstTimeInitialized() && dataModel.isCommonIdentityEnabled(context) && ArrayUtils.isEmptyChars(dataModel.getPassword())) {
            String channelId = ValidateCredentialChannel.getChannelId(context);
            if (!TextUtils.isEmpty(channelId)) {
                try {
                    dispatcher.fetchP2pDetails(1, context, this, channelId);
                } catch (LanriLorSDKException e) {
                    onError(e);
                }
                // Returning here keeps the step from proceeding twice, since onResult or onError
                // continue the chain.
                return;
            }
        }
        proceed(dataModel);
    }

    @Override
    public void onResult(int resultCode, Object result) {
        proceed(dataModel);
    }
}
