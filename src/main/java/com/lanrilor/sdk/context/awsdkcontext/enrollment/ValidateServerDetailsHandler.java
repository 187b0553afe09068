package com.lanrilor.sdk.context.awsdkcontext.enrollment;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations.ResultCallback;
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler;

/**
 * Handler that validates the server details using the credentials held by the SDK data model.
 * When a result arrives, a present device token is taken over as auth token before the chain proceeds.
 */
public class ValidateServerDetailsHandler extends SDKBaseHandler implements ResultCallback
{

    private static final String TAG = "ValidateServerDetailsHandler";
    private ResultCallback listener;

    private SDKDataModel dataModel;

    public ValidateServerDetailsHandler(ResultCallback listener)
    {
        this.listener = listener;
    }

    @Override
    public void onError(LanriLorSDKException e)
    {
        listener.onError(e);
    }
    @Override
    public void handle(SDKDataModel model)
    {
        this.dataModel = model;
        logStart(model);
        try
        {
            Pair<String, String> serverDetails = dataModel.getServerDetails();
            String serverUrl = serverDetails != null ? serverDetails.first : null;
            String groupId = serverDetails != null ? serverDetails.second : null;
            // The pair holds the server URL and group id found by the QR code or email step; this
            // handler is the callback for the result.
            dispatcher.validateGroupId(1, serverUrl, groupId, this);
        }
        catch (LanriLorSDKException e)
        {
            onError(e);
        }
    }

    @Override
    public void onResult(int resultType, Object data)
    {
        // Only a non-empty anchor URL is stored as the username, with remember-me set; otherwise the
        // chain proceeds with the existing username.
        if(!TextUtils.isEmpty(dataModel.getAnchorUrl()))
        {
            dataModel.setUsername(dataModel.getAnchorUrl());
            dataModel.setRememberMe(true);

        }
        // Proceeds on every result, whatever its type or data.
        proceed(dataModel);
    }


}
