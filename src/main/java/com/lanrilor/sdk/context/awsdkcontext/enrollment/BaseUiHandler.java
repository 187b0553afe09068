package com.lanrilor.sdk.context.awsdkcontext.enrollment;

import androidx.annotation.NonNull;

import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler;

/**
 * {@link BaseUiHandler}, every UI handlers must extend this class to ensure signature compatibility.
 * Since a step of {@link SDKBaseHandler#handle(SDKDataModel)} may be coupled with an UI,
 * it is done in asynchronous fashion.
 * After finishing off, it lets the flow continue to next step(s) using the
 * {@link FlowStepCallback#proceed()} callback method.
 */
public abstract class BaseUiHandler extends SDKBaseHandler implements FlowStepCallback {
    /**
     * Step codes passed to UiHost to choose the screen. The values must stay distinct.
     */
    public static final int STEP_PEER_LOOKUP = 1;
    public static final int STEP_SERVER_LOOKUP = 2;
    public static final int STEP_SSO_CHECK = 3;
    public static final int STEP_SSO_LOGIN = 4;
    public static final int STEP_ENROLL_CHECK = 5;
    public static final int STEP_AUTO_DISCOVERY = 6;
    public static final int STEP_EMAIL_VALIDATE = 7;
    public static final int STEP_PIN_AUTH = 8;
    public static final int STEP_PIN_AUTH_ALT = 9;
    public static final int STEP_POLICY = 10;
    public static final int STEP_DONE = 777;
    /**
     * Set by subclasses in handle, because proceed() continues with this model.
     */
    protected SDKDataModel sdkData;
    protected UiHost navigator;

    public BaseUiHandler(UiHost navigator) {
        this.navigator = navigator;
    }

    @Override
    public void proceed() {
        // Continues the chain with the model saved in handle. If a subclass never set sdkData,
        // this passes null.
        proceed(sdkData);
    }

    /**
     * {@link UiHost} interface is used to let the listener of this {@link SDKDataModel} flow handler know
     * which activity is to be navigated to next.
     * {@link UiHost} further leverages {@link UiHost#navigateWithData(int, FlowStepCallback, Object)} for
     * forwarding data to next activity by this {@link SDKDataModel} handler chain.
     */
    public interface UiHost {

        void navigate(int flowStepCode, FlowStepCallback flowStepCallback);

        void navigateWithData(int flowStepCode, FlowStepCallback flowStepCallback, @NonNull Object data);
    }
}
