package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.Context;

import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;

/**
 * A base class for {@link SDKBaseHandler}s that need to check whether the current context is a {@link UnifiedPinComponent}.
 */
public abstract class ContextAwareHandler extends SDKBaseHandler {
    protected Context context;

    /**
     * @param model The current iteration of SDK data
     * @return True if it's safe to skip normal SDK setup
     */
    protected boolean shouldSkipSetup(SDKDataModel model){
        // A null context or any context other than a UnifiedPinComponent always skips setup.
        if(!isDeviceContext()){
            return true;
        }
        // An unpinned model skips setup unless the user is logged in and setup is pending.
        if(!model.isFirstTimeInitialized() && !isEnrollmentPending(model)) {
            return true;
        }
        return false;
    }

    private boolean isEnrollmentPending(SDKDataModel model){
        return model.isLoggedIn() && model.isSetupPending();
    }

    protected boolean isDeviceContext(){
        return context != null && context instanceof UnifiedPinComponent;
    }
}
