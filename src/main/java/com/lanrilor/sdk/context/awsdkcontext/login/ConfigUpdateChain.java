/*
 * Runs short handler chains over one shared data model and reports the model's server details when
 * a chain completes. A chain can start from a code, from a URL, or from a key-value pair written
 * straight into the model. Each public method builds a fresh chain that ends in server-details
 * validation and the shared completion handler, which reports result code 1 with
 * model.getServerDetails(). Handler failures pass through an internal adapter to the caller's
 * callback, which is held only weakly.
 */
package com.lanrilor.sdk.context.awsdkcontext.login;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.enrollment.QrCodeEnrollmentHandler;
import com.lanrilor.sdk.context.awsdkcontext.enrollment.ValidateEmailHandler;
import com.lanrilor.sdk.context.awsdkcontext.enrollment.ValidateServerDetailsHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler;

import java.lang.ref.WeakReference;

public class ConfigUpdateChain {

    /**
     * Held weakly, so once the caller's callback is garbage-collected, both errors and results are
     * dropped without notice.
     */
    private WeakReference<SdkContextOperations.ResultCallback> callbackRef;
    private SDKDataModel model;

    /**
     * Handlers report failures here; onResult is empty, so success reaches the caller only through
     * completionHandler.
     */
    private SdkContextOperations.ResultCallback callback = new SdkContextOperations.ResultCallback() {
        @Override
        public void onError(LanriLorSDKException e) {
            SdkContextOperations.ResultCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onError(e);
            }
        }

        @Override
        public void onResult(int resultCode, Object object) {
        }
    };

    private SDKBaseHandler completionHandler = new SDKBaseHandler() {
        @Override
        public void handle(SDKDataModel model) {
            SdkContextOperations.ResultCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onResult(1, model.getServerDetails());
            }
        }
    };

    public ConfigUpdateChain(SdkContextOperations.ResultCallback callback) {
        this.callbackRef = new WeakReference<>(callback);
        this.model = new SDKDataModelImpl();
    }

    public void fetchConfig(String code) {
        SDKBaseHandler visitor = new ValidateEmailHandler(callback, code)
                .setNext(new ValidateServerDetailsHandler(callback)
                        .setNext(completionHandler));
        visitor.handle(model);
    }

    public void requestUpdate(String url) {
        SDKBaseHandler visitor = new QrCodeEnrollmentHandler(callback, url)
                .setNext(new ValidateServerDetailsHandler(callback)
                        .setNext(completionHandler));
        visitor.handle(model);
    }

    /**
     * Writes the pair into the shared model before validation runs, so the check sees it and later
     * chains over the same model still hold it.
     */
    public void storeSetting(String key, String value) {
        model.setServerDetails(key, value);

        SDKBaseHandler visitor = new ValidateServerDetailsHandler(callback)
                .setNext(completionHandler);
        visitor.handle(model);
    }
}
