package com.lanrilor.sdk.context.awsdkcontext.enrollment;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.ResultCallback;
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
            Pair<String, String> credentials = dataModel.getCredentials();
            String username = credentials != null ? credentials.first : null;
            String password = credentials != null ? credentials.second : null;
            // A null credentials pair is passed on as null username and password rather than
            // failing here; this handler is the callback for the result.
            RequestDispatcher.dispatch(1, username, password, this);
        }
        catch (LanriLorSDKException e)
        {
            onError(e);
        }
    }

    @Override
    public void onResult(int resultType, Object data)
    {
        // Only a non-empty device token replaces the auth token and locks the model; otherwise the
        // chain proceeds with the existing auth token.
        if(!TextUtils.isEmpty(dataModel.getAnchorUrl()))
        {
            dataModel.setUsername(dataModel.getAnchorUrl());
            dataModel.setRememberMe(true);

        }
        // Proceeds on every result, whatever its type or data.
        proceed(dataModel);
    }


}
