/*
 * Fetches server details over the peer-to-peer server-details channel when the model has none and
 * common identity is enabled, and otherwise passes the model on. The request is asynchronous:
 * handle stores the model, and onResult continues the chain with it.
 */
package com.lanrilor.sdk.context.awsdkcontext.enrollment;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler;
import com.lanrilor.sdk.context.awsdkcontext.login.ManagedAppChainHost;
import com.lanrilor.sdk.p2p.ServerDetailsChannel;

/**
 * {@link FetchServerDetailsP2PHandler} class is used to retrieve server details over the peer-to-peer channel
 * when no upgrade is required and the network is available.
 */
public class FetchServerDetailsP2PHandler extends SDKBaseHandler implements SdkContextOperations.ResultCallback {
    private final static String TAG = "FetchSrvDetailsP2PHandl";
    private ManagedAppChainHost configProvider;
    private SdkContextOperations.ResultCallback listener;
    private SDKDataModel dataModel;

    public FetchServerDetailsP2PHandler(ManagedAppChainHost configProvider, SdkContextOperations.ResultCallback listener) {
        this.listener = listener;
        this.configProvider = configProvider;
    }

    @Override
    public void onError(LanriLorSDKException e) {
        listener.onError(e);
    }

    @Override
    public void handle(SDKDataModel dataModel) {
        this.dataModel = dataModel;
        logStart(dataModel);
        // Either condition makes the peer request unnecessary, so the step is skipped.
        if (dataModel.hasServerDetails() || !dataModel.isCommonIdentityEnabled(configProvider.getContext())) {
            proceed(dataModel);
        } else {
            try {
                dispatcher.fetchP2pDetails(1, configProvider.getContext(), this, ServerDetailsChannel.getChannelId());
            } catch (LanriLorSDKException e) {
                // An exception thrown while starting the request goes to the listener instead of
                // proceeding.
                onError(e);
            }
        }
    }

    @Override
    public void onResult(int resultCode, Object result) {
        // The result value is not read here; the stored model is passed on.
        proceed(dataModel);
    }
}
