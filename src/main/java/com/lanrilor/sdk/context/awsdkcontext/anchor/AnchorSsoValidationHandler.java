package com.lanrilor.sdk.context.awsdkcontext.anchor;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.enrollment.BaseUiHandler;
import com.lanrilor.sdk.context.awsdkcontext.login.ManagedAppChain;

/**
 * {@link AnchorSsoValidationHandler} validates the anchor app SSO session and, if it is invalid,
 * redirects to the SSO login step.
 */
public class AnchorSsoValidationHandler extends BaseUiHandler implements SdkContextOperations.ResultCallback {

    private final static String TAG = "AnchorSSOValidationUiHandler";
    private SdkContextOperations.ResultCallback listener;
    private ManagedAppChain.ChainConfig ssoConfigProvider;
    private boolean anchorAppAvailable;

    public AnchorSsoValidationHandler(SdkContextOperations.ResultCallback listener, ManagedAppChain.ChainConfig ssoConfigProvider, UiHost navigator, boolean anchorAppAvailable) {
        super(navigator);
        this.listener = listener;
        this.ssoConfigProvider = ssoConfigProvider;
        this.anchorAppAvailable = anchorAppAvailable;
    }

    /**
     * Runs once the SDK manager is ready. A valid SSO session continues the chain with the model
     * stored in handle; otherwise the SSO login step is shown, and that step resumes the chain
     * through proceed().
     */
    private void checkSsoSession(SDKManager sdkManager) {
        try {
            boolean ssoSessionValid = sdkManager.isSSOSessionValid();
            if (ssoSessionValid)
                proceed(sdkData);
            else
                navigator.navigate(STEP_SSO_LOGIN, this);

        } catch (LanriLorSDKException e) {
            // Errors are forwarded to the listener and the chain does not continue.
            onError(e);
        }
    }

    @Override
    public void onError(LanriLorSDKException e) {
        listener.onError(e);
    }

    @Override
    public void handle(SDKDataModel dataModel) {
        sdkData = dataModel;
        logStart(dataModel);
        // The auth token field is compared with mode markers here, such as "standAlone" or
        // "ssoDisabled". A token of any other value matches no case, so the chain stops at this
        // handler with no callback.
        switch (dataModel.getAuthMode()) {
            case "standAlone":
                // Stand-alone mode may continue only when an anchor app was reported as available.
                if (anchorAppAvailable) {
                    proceed(dataModel);
                } else {
                    onError(new LanriLorSDKException(SDKStatusCode.SDK_NO_ANCHOR_APP_FAILED));
                }
                return;
            case "ssoDisabled":
                proceed(dataModel);
                return;
            case "sso":
                // Only in "sso" mode is the SDK manager initialised. The session check then runs
                // in onResult.
                dispatcher.initSdkManager(0, this, ssoConfigProvider.getContext());
        }
    }

    @Override
    public void onResult(int resultCode, Object result) {
        // The result is cast to SDKManager. The dispatcher is expected to deliver that type for
        // request code 0.
        checkSsoSession((SDKManager) result);
    }
}
