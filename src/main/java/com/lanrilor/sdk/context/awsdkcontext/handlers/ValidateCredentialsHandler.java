/*
 * Authenticates the console credentials through the dispatcher and records the outcome in the
 * model. On success it stores the HMAC token and user ID, and unless the credentials skip user
 * storage it puts the username and password as pending values. It then marks the model logged in
 * and commits unless the SDK is idle. On failure it may count an offline attempt, then reports to
 * the outer callback.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import com.lanrilor.login.AuthenticationResponse;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;

public class ValidateCredentialsHandler extends ContextAwareHandler implements SdkContextOperations.ResultCallback {
    private static final String TAG = "ValidateCredentialsHand";
    private SdkContextOperations.ResultCallback callback;
    private SDKDataModel model;
    private SdkContextOperations.ConsoleConfig credentials;

    public ValidateCredentialsHandler(SdkContextOperations.ResultCallback callback, SdkContextOperations.ConsoleConfig credentials){
        this.callback = callback;
        this.credentials = credentials;
    }

    @Override
    public void onError(LanriLorSDKException e) {
        // Example: with a maximum of 5 and 2 attempts recorded, any error other than a server
        // communication failure raises the count to 3, while a communication failure leaves it at
        // 2.
        if(model.getMaxFailedAttempts() > 0 && e.getStatusCode() != SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED){
            int pinLength = model.getOfflineAttempts();
            model.setOfflineAttempts(pinLength+1);
        }
        callback.onError(e);
    }

    @Override
    public void handle(SDKDataModel model) {
        this.model = model;
        try {
            dispatcher.authenticateUser(1, credentials, this);
        } catch (LanriLorSDKException e) {
            onError(e);
        }
    }

    @Override
    public void onResult(int requestId, Object result) {
        if(result instanceof AuthenticationResponse){
            AuthenticationResponse authResponse = (AuthenticationResponse) result;
            model.setHmacToken(authResponse.getAuthToken().getBytes());
            model.setUserId(authResponse.getUserId());
            if(!credentials.skipsUserStorage())
            {
                model.putPending("username", credentials.getSettings().getUsername());
                model.putPending("groupuserid", new StringBuilder().append(credentials.getSettings().getPassword()));
            }
        }
        // Checked before setLoggedIn below, so the reset and authentication apply only when the
        // model was already logged in before this authentication.
        if (model.isLoggedIn() && model.getAuthType() == 2) {
            model.setOfflineAttempts(0);
            model.setAuthenticated(true, true);
        }
        model.setLoggedIn(true);
        // While the SDK context is IDLE, the changes are not committed here.
        if (SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE) {
            model.commit();
        }
        proceed(model);
    }
}
