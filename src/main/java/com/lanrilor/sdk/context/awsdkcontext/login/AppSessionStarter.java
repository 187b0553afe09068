/*
 * Runs a timed wait over a fresh data model and reports completion to a caller-supplied callback.
 * start builds a TimedWaitHandler whose timeout comes from the model's EULA state and chains it to
 * notifyStep, which sends onResult with id 1. Errors from the wait reach the caller through
 * stepListener. The caller is held weakly, so results are dropped if it has been collected.
 */
package com.lanrilor.sdk.context.awsdkcontext.login;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.TimedWaitHandler;

import java.lang.ref.WeakReference;

public class AppSessionStarter {

    private SDKDataModel dataModel;
    /**
     * Held weakly so the starter does not keep the caller alive; each forwarding step checks for
     * null first.
     */
    private WeakReference<SdkContextOperations.ResultCallback> callback;

    public AppSessionStarter(SdkContextOperations.ResultCallback callback) {
        this.callback = new WeakReference<>(callback);
        this.dataModel =  new SDKDataModelImpl();
    }

    private SdkContextOperations.ResultCallback stepListener = new SdkContextOperations.ResultCallback() {
        @Override
        public void onResult(int requestId, Object value) {
        }

        @Override
        public void onError(LanriLorSDKException error) {
            SdkContextOperations.ResultCallback resultCallback = callback.get();
            if (resultCallback != null) {
                resultCallback.onError(error);
            }
        }
    };

    private SDKBaseHandler notifyStep = new SDKBaseHandler() {
        @Override
        public void handle(SDKDataModel dataModel) {
            SdkContextOperations.ResultCallback resultCallback = callback.get();
            if (resultCallback != null) {
                resultCallback.onResult(1, null);
            }
        }
    };


    private long getTimeout() {
        return dataModel.getEulaState().getTimeout();
    }

    public String getSessionId() {
        return dataModel.getEulaState().getId();
    }

    public void start() {
        new TimedWaitHandler(stepListener, getTimeout()).setNext(notifyStep).handle(dataModel);
    }
}
