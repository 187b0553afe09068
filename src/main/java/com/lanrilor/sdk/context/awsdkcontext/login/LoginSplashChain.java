/*
 * Runs a long, editable, ordered list of handlers over one shared data model at app start, with a
 * passcode UI step last. The list is built once in the constructor, and callers may insert or
 * remove handlers before starting. start then links each entry to the next, hangs a final step
 * that reports result code 1 after the last one, and runs the first. Handlers call back through
 * three adapters that forward to weakly held caller listeners, so a collected listener silently
 * loses those events. The running flag is set by start and cleared by the final step or by any
 * error.
 */
package com.lanrilor.sdk.context.awsdkcontext.login;

import android.content.Context;
import android.text.TextUtils;

import com.lanrilor.keymanagement.unifiedpin.UnifiedPinInitializer;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.anchor.FetchPasswordHandler;
import com.lanrilor.sdk.context.awsdkcontext.anchor.FetchServerDetailsAnchorHandler;
import com.lanrilor.sdk.context.awsdkcontext.enrollment.AutoDiscoveryHandler;
import com.lanrilor.sdk.context.awsdkcontext.enrollment.BaseUiHandler;
import com.lanrilor.sdk.context.awsdkcontext.enrollment.EnrollmentPolicyHandler;
import com.lanrilor.sdk.context.awsdkcontext.enrollment.FetchServerDetailsP2PHandler;
import com.lanrilor.sdk.context.awsdkcontext.enrollment.FlowStepCallback;
import com.lanrilor.sdk.context.awsdkcontext.enrollment.UnifiedPinAuthHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.AWDeviceIdHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.AnchorSsoRecoverUiHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.CertificateRefreshHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.CommonIdHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.ComplianceSettingsHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.ConfigurationSdkHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.ConsoleCertPinHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.CopyPasteHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.DeviceServicePinningHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.EulaCheckHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.EulaUiHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.MasterHmacValidationHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.MdmStatusHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.PasscodeUiHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.PendingCheckHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.PhoneStateHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.RegisterByAnchorHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.TokenValidationHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.UnifiedPinHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.UserInfoFetchHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.UserInputRotationHandler;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.vidm.VidmSettingsSyncHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoginSplashChain {

    private static final String TAG = "SDKLoginSplashChain";

    private List<SDKBaseHandler> chain;
    /**
     * True from start until finalStep runs or an error passes through callback; setRunning can
     * also change it directly.
     */
    private boolean running;

    /**
     * Kept as a field so insertHandlers can find it and place new handlers ahead of the passcode
     * step.
     */
    private SDKBaseHandler terminalStep;
    private WeakReference<SdkContextOperations.ResultCallback> callbackRef;
    private WeakReference<BaseUiHandler.UiHost> eventCallbackRef;
    private WeakReference<SDKBaseHandler.StepListener> stepCallbackRef;
    private SDKDataModel model;
    private ManagedAppChainHost host;

    /**
     * Passed to most handlers as their error channel. An error clears running and is logged even
     * when the caller's callback has already been collected. onResult is empty, so success is
     * reported only by finalStep.
     */
    private SdkContextOperations.ResultCallback callback = new SdkContextOperations.ResultCallback() {
        @Override
        public void onError(LanriLorSDKException e) {
            running = false;
            LanriLorLog.error(TAG, e);
            SdkContextOperations.ResultCallback cb = callbackRef.get();
            if (cb != null) {
                cb.onError(e);
            }
        }

        @Override
        public void onResult(int resultCode, Object object) {
        }
    };

    private BaseUiHandler.UiHost eventCallback = new BaseUiHandler.UiHost() {
        @Override
        public void navigate(int resultCode, FlowStepCallback step) {
            BaseUiHandler.UiHost cb = eventCallbackRef.get();
            if (cb != null) {
                cb.navigate(resultCode, step);
            }
        }

        @Override
        public void navigateWithData(int resultCode, FlowStepCallback step, Object object) {
            BaseUiHandler.UiHost cb = eventCallbackRef.get();
            if (cb != null) {
                cb.navigateWithData(resultCode, step, object);
            }
        }
    };

    private SDKBaseHandler.StepListener stepCallback = new SDKBaseHandler.StepListener() {
        @Override
        public void recordStep(int progress, int stepId, String name) {
            SDKBaseHandler.StepListener cb = stepCallbackRef.get();
            if (cb != null) {
                cb.recordStep(progress, stepId, name);
            }
        }
    };

    /**
     * Linked after the last list entry in start. It is not in the list, so the insert, remove and
     * index methods never see it.
     */
    private SDKBaseHandler finalStep = new SDKBaseHandler() {
        @Override
        public void handle(SDKDataModel model) {
            SdkContextOperations.ResultCallback cb = callbackRef.get();
            if (cb != null) {
                cb.onResult(1, null);
            }
            running = false;
        }
    };

    /**
     * Builds the model, the passcode step and the full list from the host's context, then signals
     * app start to the shared SDK context holder; nothing runs until start.
     */
    public LoginSplashChain(SdkContextOperations.ResultCallback callback, BaseUiHandler.UiHost uiCallback,
                            ManagedAppChainHost host, SDKBaseHandler.StepListener stepCallback) {
        this.callbackRef = new WeakReference<>(callback);
        this.eventCallbackRef = new WeakReference<>(uiCallback);
        this.stepCallbackRef = new WeakReference<>(stepCallback);
        this.model = new SDKDataModelImpl(host.getContext());
        this.host = host;
        this.terminalStep = new PasscodeUiHandler(this.eventCallback, host);

        buildChain();
        SDKContextHolder.getInstance().onAppStart(host.getContext());
    }

    /**
     * Two UnifiedPinHandler classes from different packages are both added, and
     * RegisterByAnchorHandler, MasterHmacValidationHandler and ConfigurationSdkHandler each appear
     * twice. Class-based lookups and removals must therefore allow for more than one match. The
     * list starts with 33 entries, with the passcode step last.
     */
    private void buildChain() {
        final Context context = host.getContext();
        chain = new ArrayList<>();
        chain.add(new UnifiedPinInitializer());
        chain.add(new AWDeviceIdHandler(host));
        chain.add(new CommonIdHandler(context));
        chain.add(new FetchServerDetailsAnchorHandler(host, callback, host.isStandAloneAllowed()));
        chain.add(new FetchServerDetailsP2PHandler(host, callback));
        chain.add(new PhoneStateHandler(eventCallback, host.getContext()));
        chain.add(new com.lanrilor.keymanagement.unifiedpin.UnifiedPinHandler(eventCallback, callback, host));
        chain.add(new PendingCheckHandler(callback));
        chain.add(new FetchPasswordHandler(host, callback));
        chain.add(new AutoDiscoveryHandler(eventCallback));
        chain.add(new ConsoleCertPinHandler(host, callback));
        chain.add(new MdmStatusHandler(host, callback));
        chain.add(new ConfigurationSdkHandler(callback, host));
        chain.add(new EnrollmentPolicyHandler(eventCallback, host));
        chain.add(new RegisterByAnchorHandler(this.callback, true, context));
        chain.add(new TokenValidationHandler(this.eventCallback, host));
        chain.add(new RegisterByAnchorHandler(this.callback, true, context));
        chain.add(new UnifiedPinAuthHandler(eventCallback, context, host, callback));
        chain.add(new MasterHmacValidationHandler(context));
        chain.add(new AnchorSsoRecoverUiHandler(this.eventCallback));
        chain.add(new MasterHmacValidationHandler(context));
        chain.add(new ConfigurationSdkHandler(callback, host));
        chain.add(new CertificateRefreshHandler());
        chain.add(new ComplianceSettingsHandler());
        chain.add(new UserInfoFetchHandler(callback, context));
        chain.add(new CopyPasteHandler(context));
        chain.add(new DeviceServicePinningHandler(host, callback));
        chain.add(new EulaCheckHandler(callback));
        chain.add(new EulaUiHandler(eventCallback));
        chain.add(new UnifiedPinHandler(host, callback));
        chain.add(new UserInputRotationHandler(host, host, callback));
        chain.add(new VidmSettingsSyncHandler(context));
        chain.add(terminalStep);
    }

    // inserts the handlers before the terminal step, or appends them if it is not found after the first position
    public void insertHandlers(List<SDKBaseHandler> chain) {
        // Example: with the passcode step at 32, inserting [A, B] puts A at 32 and B at 33 and
        // shifts the passcode step to 34, so the input order is kept.
        int index = this.chain.indexOf(terminalStep);
        for (SDKBaseHandler step : chain) {
            List<SDKBaseHandler> list = this.chain;
            if (index > 0) {
                list.add(index, step);
                index ++;
            } else {
                list.add(step);
            }
        }
    }

    /**
     * An index past the end is clamped to the size, so the handlers are appended after the
     * passcode step; a negative index makes ArrayList.add throw IndexOutOfBoundsException. Each
     * insert advances the index, so the given order is kept.
     */
    public void insertHandlersAt(List<SDKBaseHandler> chain, int index) {
        if (index > this.chain.size()) {
            index = this.chain.size();
        }
        for (SDKBaseHandler step : chain) {
            this.chain.add(index, step);
            index ++;
        }
    }

    /**
     * Matches the exact runtime class with ==, so subclasses do not count; returns the first
     * position, or -1 when the class is absent.
     */
    public <T extends SDKBaseHandler> int indexOfHandler(Class<T> clazz) {
        for (int i = 0; i < chain.size(); i++) {
            if (chain.get(i).getClass() == clazz) {
                // found
                return i;
            }
        }
        // not found
        return -1;
    }

    /**
     * Uses the same exact-class match but scans from the end, so for a class added twice it finds
     * the later copy.
     */
    public <T extends SDKBaseHandler> int lastIndexOfHandler(Class<T> clazz) {
        for (int i = chain.size() - 1 ; i >= 0; i--) {
            if (chain.get(i).getClass() == clazz) {
                // found
                return i;
            }
        }
        // not found
        return -1;
    }

    /**
     * Hands outside code the internal adapter, so errors reported through it also clear running
     * and are logged before reaching the caller.
     */
    public SdkContextOperations.ResultCallback getCallback() {
        return callback;
    }

    public SDKDataModel.ServerSource getServerSource() {
        return model.getServerSource();
    }

    /**
     * Falls back to the tunnel settings endpoint when the server URL is null or empty; the
     * fallback value is returned without any check.
     */
    public String getServerAddress() {
        String address = model.getServerUrl();
        if (TextUtils.isEmpty(address)) {
            address = model.getTunnelSettingsEndpoint();
        }
        return address;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Requires a non-empty list, since the last entry is read at size minus one. The step count is
     * set to the list size for progress reporting through stepCallback. Links are set only here,
     * so list edits made after start reach the handlers only on the next start.
     */
    public void start() {
        running = true;
        model.setStepIndex(0);
        model.setStepCount(this.chain.size());
        model.setStepListener(stepCallback);

        // link every handler to the next one; the last one hands over to finalStep
        for (int i = 0; i < chain.size() - 1; i++) {
            SDKBaseHandler step = this.chain.get(i);
            step.setNext(this.chain.get(i + 1));
        }

        // The passcode step, or whatever was appended after it, hands over to finalStep, which
        // reports success to the caller.
        this.chain.get(this.chain.size() - 1).setNext(finalStep);

        this.chain.get(0).handle(model);
    }

    /**
     * Removes every entry whose exact class matches, for example both MasterHmacValidationHandler
     * copies; removing through the iterator avoids ConcurrentModificationException.
     */
    public <T extends SDKBaseHandler> void removeHandlers(Class<T> clazz) {
        Iterator<SDKBaseHandler> iterator = chain.iterator();
        while (iterator.hasNext()) {
            SDKBaseHandler step = iterator.next();
            if (step.getClass() == clazz) {
                iterator.remove();
            }
        }
    }

    public void setLocked(boolean flag) {
        model.setLocked(flag);
    }

    public void setRunning(boolean flag) {
        running = flag;
    }

    public void setServerSource(SDKDataModel.ServerSource source) {
        this.model.setServerSource(source);
    }

    public void setSkipChecks(boolean flag) {
        this.model.setSkipChecks(flag);
    }

    public void setAuthenticated(boolean flag) {
        this.model.setAuthenticated(flag, true);
    }
}
