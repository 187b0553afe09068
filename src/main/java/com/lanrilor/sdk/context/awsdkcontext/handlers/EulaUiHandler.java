/*
 * Navigates with code 2, passing this handler along, when the model requires a EULA and has a
 * non-null EULA state. Otherwise the chain continues at once.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.enrollment.BaseUiHandler;

public class EulaUiHandler extends BaseUiHandler {
    private static final String TAG = "EulaUiHandler";

    public EulaUiHandler(final BaseUiHandler.UiHost navigator) {
        super(navigator);
    }

    @Override
    public void handle( SDKDataModel model) {
        this.sdkData = model;
        logStart(model);
        if (model.isEulaRequired() && model.getEulaState() != null) {
            navigator.navigate(2, this);
        } else {
            proceed(model);
        }
    }
}
