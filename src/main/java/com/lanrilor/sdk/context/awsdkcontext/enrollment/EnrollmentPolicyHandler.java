/*
 * Marks the model as logged in and continues, unless the model reports wiped data; in that case
 * the peer lookup step is shown, and it resumes the chain through proceed() with the saved model.
 */
package com.lanrilor.sdk.context.awsdkcontext.enrollment;

import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;

public class EnrollmentPolicyHandler extends BaseUiHandler {

    private SdkContextOperations.InitParams enrollmentPolicy;

    public EnrollmentPolicyHandler(UiHost navigator, SdkContextOperations.InitParams enrollmentPolicy) {
        super(navigator);
        this.enrollmentPolicy = enrollmentPolicy;
    }


    @Override
    public void handle(SDKDataModel dataModel) {
        sdkData = dataModel;
        logStart(dataModel);
        if (dataModel.isDataWiped(enrollmentPolicy.getContext()))
            navigator.navigate(STEP_PEER_LOOKUP, this);
        else {
            dataModel.setLoggedIn(true);
            proceed(dataModel);
        }
    }
}
