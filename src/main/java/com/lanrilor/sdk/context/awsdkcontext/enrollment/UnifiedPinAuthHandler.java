/*
 * Before the chain continues, fetches P2P credentials when common identity is on, no HMAC token is
 * held and a P2P host is stored. When the fetch returns, onResult checks whether the master HMAC
 * is still missing and the hosting context holds a locked unified PIN token whose user is not
 * authenticated. If so, it routes the UI to a PIN step. The no-argument proceed() runs the fetch
 * again, so onResult repeats this check each time.
 */
package com.lanrilor.sdk.context.awsdkcontext.enrollment;

import android.content.Context;
import android.text.TextUtils;

import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.login.ManagedAppChainHost;
import com.lanrilor.sdk.p2p.HmacP2PChannel;
import com.lanrilor.util.ByteArrayUtils;

public class UnifiedPinAuthHandler extends BaseUiHandler implements SdkContextOperations.ResultCallback {

    /**
     * Only used in onResult; the PIN check applies only when this context implements
     * UnifiedPinComponent.
     */
    private Context context;
    private SdkContextOperations.ResultCallback listener;
    private ManagedAppChainHost configProvider;
    private SDKDataModel dataModel;

    public UnifiedPinAuthHandler(UiHost navigator, Context context, ManagedAppChainHost configProvider, SdkContextOperations.ResultCallback listener) {
        super(navigator);
        this.context = context;
        this.listener = listener;
        this.configProvider = configProvider;
    }

    private void fetchP2PCredentials() {
        try {
            // The host is read again at call time; a LanriLorSDKException from the request goes
            // through onError to the listener.
            dispatcher.fetchP2pDetails(1, configProvider.getContext(), this, HmacP2PChannel.readHost(configProvider.getContext()));
        } catch (LanriLorSDKException e) {
            onError(e);
        }
    }

    private void showPinAuthStep(UnifiedPinToken unifiedPinToken) {
        // authType 1 selects the alternate PIN screen; any other value uses the standard one.
        if (unifiedPinToken.getAuthMetaData().authType == 1)
            navigator.navigateWithData(STEP_PIN_AUTH_ALT, this, unifiedPinToken.getAuthMetaData());
        else
            navigator.navigateWithData(STEP_PIN_AUTH, this, unifiedPinToken.getAuthMetaData());
    }

    @Override
    public void onError(LanriLorSDKException e) {
        listener.onError(e);
    }

    @Override
    public void proceed() {
        // Restarts the credential fetch instead of moving the model on, so onResult runs again.
        fetchP2PCredentials();
    }

    @Override
    public void handle(SDKDataModel dataModel) {
        this.dataModel = dataModel;
        logStart(dataModel);
        // The fetch is skipped after first-time initialization, without common identity, with an
        // HMAC token already held, or with no stored P2P host.
        if (dataModel.isFirstTimeInitialized() || !dataModel.isCommonIdentityEnabled(configProvider.getContext()) || dataModel.hasHmacToken() || TextUtils.isEmpty(HmacP2PChannel.readHost(configProvider.getContext()))) {
            proceed(dataModel);
        } else {
            fetchP2PCredentials();
        }
    }

    @Override
    public void onResult(int resultCode, Object result) {
        // A null or all-zero master HMAC counts as missing; with any other value the token store
        // is not consulted.
        if (ByteArrayUtils.isNullOrAllZero(dataModel.getMasterHmac()) && context instanceof UnifiedPinComponent) {
            TokenManager tokenManager = ((UnifiedPinComponent) context).getTokenStore();
            if (tokenManager.isLocked()) {
                UnifiedPinToken unifiedPinToken = tokenManager.getToken();
                AuthMetaData data = unifiedPinToken.getAuthMetaData();
                // Null metadata or an already authenticated user falls through to proceeding.
                if (data != null && !data.isUserAuthenticated) {
                    showPinAuthStep(unifiedPinToken);
                    return;
                }
            }
        }
        proceed(dataModel);
    }
}
