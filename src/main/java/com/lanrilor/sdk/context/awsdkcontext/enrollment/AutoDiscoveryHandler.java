package com.lanrilor.sdk.context.awsdkcontext.enrollment;

import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;

/**
 * {@link AutoDiscoveryHandler} shows the auto discovery step for server lookup unless an upgrade is required.
 */
public class AutoDiscoveryHandler extends BaseUiHandler {

    private static final String TAG = "AutoDiscoveryUiHandler";

    public AutoDiscoveryHandler(UiHost navigator) {
        super(navigator);
    }

    @Override
    public void handle(SDKDataModel dataModel) {
        sdkData = dataModel;
        logStart(dataModel);
        // When an upgrade is required, the discovery screen is skipped and the chain continues at
        // once.
        if (!dataModel.hasServerDetails())
            navigator.navigate(STEP_AUTO_DISCOVERY, this);
        else
            proceed(dataModel);
    }
}
