/*
 * Queries the console for this device's MDM status, but only for a model that has server details,
 * no SDK settings and is not enrolled. The reply's enrollment and managed-by data go into the
 * model before it moves on, and any other model moves on at once. The handler acts as its own
 * result callback, so the fetch reply lands in `onResult`. Errors are forwarded to the outer
 * callback, which ends this step without proceeding.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.net.MDMStatusV1Message;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.login.ManagedAppChainHost;

public class MdmStatusHandler extends SDKBaseHandler implements SdkContextOperations.ResultCallback {
    private SDKDataModel model;
    private ManagedAppChainHost contextRef;
    private SdkContextOperations.ResultCallback callback;

    public MdmStatusHandler(final ManagedAppChainHost contextRef, final SdkContextOperations.ResultCallback callback){
        this.contextRef = contextRef;
        this.callback = callback;
    }

    @Override
    public void onError(LanriLorSDKException e) {
        callback.onError(e);
    }

    @Override
    public void handle(SDKDataModel model) {
        this.model = model;
        logStart(model);
        if (model.hasServerDetails() && !model.hasSdkSettings() && !model.isEnrolled()) {
            try {
                // Uses request id 0 and the device uid read from the host's context.
                dispatcher.fetchConsoleStatus(0, contextRef.getContext(), model.getServerUrl(),
                        LanriLorDevice.getAwDeviceUid(contextRef.getContext()), this);
            } catch (LanriLorSDKException e) {
                // A synchronous fetch failure is reported the same way as an asynchronous one.
                onError(e);
            }
        } else {
            proceed(model);
        }
    }


    @Override
    public void onResult(int requestId, Object result) {
        // The request id is ignored, and a result of any other type throws ClassCastException.
        MDMStatusV1Message.Response response = (MDMStatusV1Message.Response) result;

        MDMStatusV1Message.Response.EnrollmentStatus enrollmentStatus = response.enrollmentStatus;
        if (enrollmentStatus != null) {
            // The model's enrolled flag is set from the enrollment status isActive value.
            model.setEnrolled(enrollmentStatus.isActive());
        }

        MDMStatusV1Message.Response.ManagedBy managedBy = response.managedBy;
        // Fields absent from the reply leave the model's earlier values in place.
        if (managedBy != null) {
            model.setManagedBy(managedBy);
        }
        proceed(model);
    }
}
