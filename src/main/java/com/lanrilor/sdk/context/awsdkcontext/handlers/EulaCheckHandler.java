/*
 * Fetches the EULA through the dispatcher when the model says a check is due; otherwise passes
 * straight on. A completed fetch proceeds. A failure, thrown or reported, proceeds on first-time
 * initialisation, but on later launches goes to the outer callback and stops the chain.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;

public class EulaCheckHandler extends SDKBaseHandler  implements SdkContextOperations.ResultCallback {
    private static final String TAG = "CheckEulaHandler";
    private SDKDataModel model;
    private  SdkContextOperations.ResultCallback callback;

    public EulaCheckHandler(SdkContextOperations.ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError(LanriLorSDKException e) {
        if (model.isFirstTimeInitialized()) {
            proceed(model);
        } else {
            callback.onError(e);
        }
    }

    @Override
    public void handle( SDKDataModel model) {
        try {
            // Assigned inside the try before any dispatcher call, so onError can read the model if
            // fetchEula throws.
            this.model = model;
            logStart(model);
            if (model.isEulaCheckDue()) {
                dispatcher.fetchEula(1, this);
            } else {
                proceed(model);
            }
        } catch (LanriLorSDKException e) {
            onError(e);
        }
    }

    @Override
    public void onResult(int requestId, Object result) {
        proceed(model);
    }
}
