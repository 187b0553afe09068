/*
 * Decides whether the SDK settings must be configured before the chain continues, and if so runs
 * that step through the dispatcher with this handler as the callback. A completed configuration
 * proceeds with the stored model. A failure goes to the outer callback without proceeding.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;

public class ConfigurationSdkHandler extends SDKBaseHandler implements SdkContextOperations.ResultCallback {
    private static final String TAG = "ConfigurationSdkHandler";
    private SDKDataModel model;
    private SdkContextOperations.SdkSettingsPolicy policy;
    private final SdkContextOperations.ResultCallback callback;

    public ConfigurationSdkHandler(final SdkContextOperations.ResultCallback callback,
                                   final SdkContextOperations.SdkSettingsPolicy policy){
        this.callback = callback;
        this.policy = policy;
    }

    /**
     * True only when the model has SDK settings and its auth type differs from the one saved under
     * PasscodePoliciesV2/AuthenticationType; for example, saved 1 against model 2 forces a
     * reconfigure.
     */
    private boolean authTypeChanged(){
        int savedAuthType = SDKContextHolder.getInstance().getSdkSettings().getInt("PasscodePoliciesV2", "AuthenticationType");
        return model.hasSdkSettings() && (savedAuthType != model.getAuthType());
    }

    @Override
    public void onError(LanriLorSDKException e) {
        callback.onError(e);
    }

    @Override
    public void handle( final SDKDataModel model) {
        // Stored before the check below because authTypeChanged reads this field.
        this.model = model;
        logStart(model);
        // Configures on a later launch that is enrolled or has setup pending but has no settings
        // yet, or whenever the auth type has changed.
        if ((!model.isFirstTimeInitialized() && !model.hasSdkSettings() && (model.isEnrolled() || model.isSetupPending())) || authTypeChanged()) {
            dispatcher.configureSdk(1, true, policy, this);
        } else {
            proceed(model);
        }
    }

    @Override
    public void onResult(int requestId, Object result) {
        proceed(model);
    }
}
