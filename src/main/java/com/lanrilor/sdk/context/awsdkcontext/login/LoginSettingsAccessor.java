/*
 * Exposes stored login settings read from a data model built on the SDK-wide application context.
 * It also runs a login chain of credential validation, escrow rotation and initialization with the
 * escrow key, ending in a handler that reports result code 1 with no payload. Handler failures
 * pass through an internal adapter to the caller's weakly held callback. The two boolean flags are
 * read only when the chain is built, so their setters must be called before startLoginChain to
 * have any effect.
 */
package com.lanrilor.sdk.context.awsdkcontext.login;

import android.content.Context;
import android.util.Pair;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.handlers.EscrowRotationHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.InitWithEscrowKeyHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.ValidateCredentialsHandler;

import java.lang.ref.WeakReference;

public class LoginSettingsAccessor {

    private WeakReference<SdkContextOperations.ResultCallback> callbackRef;
    private SDKDataModel model;
    private Context context;
    private boolean forceRefresh;
    private boolean skipServerCheck;

    /**
     * onResult is empty, so success reaches the caller only through completionHandler; errors are
     * forwarded only while the weak reference still holds the callback.
     */
    private SdkContextOperations.ResultCallback callback = new SdkContextOperations.ResultCallback() {
        @Override
        public void onError(LanriLorSDKException e) {
            SdkContextOperations.ResultCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onError(e);
            }
        }

        @Override
        public void onResult(int resultCode, Object object) {
        }
    };

    private SDKBaseHandler completionHandler = new SDKBaseHandler() {
        @Override
        public void handle(SDKDataModel model) {
            SdkContextOperations.ResultCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onResult(1, null);
            }
        }
    };

    public LoginSettingsAccessor(SdkContextOperations.ResultCallback callback) {
        this.callbackRef = new WeakReference<>(callback);
        this.context = SDKContextHolder.getInstance().getContext();
        this.model = new SDKDataModelImpl(this.context);
    }

    public int getBiometricMode() {
        return model.getBiometricMode();
    }

    public Pair<Integer, Integer> getIntegerPair() {
        // The first value is the offline attempt count and the second the maximum failed attempts.
        return new Pair<>(model.getOfflineAttempts(), model.getMaxFailedAttempts());
    }

    public boolean isRememberMe() {
        return model.isRememberMe();
    }

    public String getAuthMode() {
        return model.getAuthMode();
    }

    public String getUsername() {
        return model.getUsername();
    }

    /**
     * True only when the model reports both a logged-in state and completed first-time
     * initialization; either one alone gives false.
     */
    public boolean isConfigured() {
        return model.isLoggedIn() && model.isFirstTimeInitialized();
    }

    /**
     * Each call builds a new chain over the same model instance. forceRefresh and skipServerCheck
     * are passed by value into the handlers at this point, so later setter calls do not change a
     * chain already started.
     */
    public void startLoginChain(SdkContextOperations.ConsoleConfig config) {
        SDKBaseHandler visitor = new ValidateCredentialsHandler(callback, config)
                .setNext(new EscrowRotationHandler(context, callback, config, skipServerCheck)
                        .setNext(new InitWithEscrowKeyHandler(context, callback, forceRefresh, config)
                                .setNext(completionHandler)));
        visitor.handle(model);
    }

    public void setForceRefresh(boolean flag) {
        this.forceRefresh = flag;
    }

    public void setSkipServerCheck(boolean flag) {
        this.skipServerCheck = flag;
    }

    public void setRememberMe(boolean rememberMe) {
        model.setRememberMe(rememberMe);
    }
}
