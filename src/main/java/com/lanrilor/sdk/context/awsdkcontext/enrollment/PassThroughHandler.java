package com.lanrilor.sdk.context.awsdkcontext.enrollment;

import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;

/**
 * Serves no task except passing the model on to the next step.
 */
@Deprecated
public class PassThroughHandler extends BaseUiHandler {

    public PassThroughHandler(UiHost navigator) {
        super(navigator);
    }

    @Override
    public void handle(SDKDataModel model) {
        // Only logs the start and continues the chain.
        logStart(model);
        proceed(model);
    }
}
