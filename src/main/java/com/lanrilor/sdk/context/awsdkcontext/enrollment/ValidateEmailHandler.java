/*
 * Looks up the server URL and group id for a given email through the dispatcher, then stores them
 * with the email in the shared model and passes the model on. handle records the model and starts
 * the lookup with this handler as the callback; a thrown exception goes straight to the listener.
 */
package com.lanrilor.sdk.context.awsdkcontext.enrollment;

import androidx.core.util.Pair;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler;

/**
 * {@link ValidateEmailHandler} class is used to retrieve server details with given email.
 */
public class ValidateEmailHandler extends SDKBaseHandler implements SdkContextOperations.ResultCallback {

    private static final String TAG = "ValidateEmailHandler";
    private SdkContextOperations.ResultCallback listener;
    private String email;
    private SDKDataModel dataModel;

    public ValidateEmailHandler(SdkContextOperations.ResultCallback listener, String email) {
        this.listener = listener;
        this.email = email;
    }

    @Override
    public void onError(LanriLorSDKException e) {
        listener.onError(e);
    }

    @Override
    public void handle(SDKDataModel dataModel) {
        this.dataModel = dataModel;
        try {
            dispatcher.validateEmail(1, email, this);
        } catch (LanriLorSDKException e) {
            onError(e);
        }
    }

    @Override
    public void onResult(int resultCode, Object result) {
        // The result must be a Pair with the server first and the group id second; both go to
        // setServerDetails as given.
        Pair<String, String> credential = (Pair<String, String>) result;
        String message = "srv: " + credential.first + ", group id: " + credential.second;
        dataModel.setServerDetails(credential.first, credential.second);
        // The email is stored only after a lookup succeeds, so a failed lookup leaves the model's
        // email untouched.
        dataModel.setEmail(email);
        proceed(dataModel);
    }
}
