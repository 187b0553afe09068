/*
 * Fetches user information on a later launch when the model has no username, sending the server
 * URL, user ID, device UID and HMAC token to the dispatcher. Success proceeds, and failure
 * proceeds after logging, so a missing username does not halt the chain.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.Context;
import android.text.TextUtils;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.util.LanriLorLog;

public class UserInfoFetchHandler extends SDKBaseHandler  implements SdkContextOperations.ResultCallback {
    private static final String TAG = "UserInformationFetchHan";
    private final Context context;
    private final SdkContextOperations.ResultCallback callback;
    private SDKDataModel model;

    public UserInfoFetchHandler(final SdkContextOperations.ResultCallback callback, final Context context){
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onError(LanriLorSDKException e) {
        LanriLorLog.error(TAG, "User information fetch failed", e);
        proceed(model);
    }

    @Override
    public void handle( final SDKDataModel model) {
        this.model = model;
        logStart(model);
        if (TextUtils.isEmpty(model.getUsername()) && !model.isFirstTimeInitialized()) {
            // No try block is needed because this dispatcher method is not declared to throw the
            // checked LanriLorSDKException; reported errors arrive through onError.
            dispatcher.fetchUserInformation(0, context, model.getServerUrl(),
                    model.getUserId(), LanriLorDevice.getAwDeviceUid(context), model.getHmacToken(), this);
        } else {
            proceed(model);
        }
    }

    @Override
    public void onResult(int requestId, Object result) {
        proceed(model);
    }
}
