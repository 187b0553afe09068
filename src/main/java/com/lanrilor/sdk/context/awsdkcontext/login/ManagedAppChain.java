/*
 * Runs the SDK login as a chain of handlers in fixed order: device id, context init, common id,
 * server details, MDM status, registration, configuration, settings sync and user login
 * verification. A CompletionStep at the end reports success. start links the list each time and
 * hands a fresh data model to the first step. Steps report progress through the step listener and
 * failures through chainListener. inProgress is set by start and cleared on an error or when
 * CompletionStep runs. The result callback and the optional progress listener are both weak
 * references, so callers must keep them alive.
 */
package com.lanrilor.sdk.context.awsdkcontext.login;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.anchor.FetchServerDetailsAnchorHandler;
import com.lanrilor.sdk.context.awsdkcontext.enrollment.FetchServerDetailsP2PHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.AWDeviceIdHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.CommonIdHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.ConfigurationSdkHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.InitContextHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.MdmStatusHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.RegisterByAnchorHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.UserLoginVerificationHandler;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.vidm.VidmSettingsSyncHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/*
* This class is a live chain instance to manage
* the SDK login steps
* */
public class ManagedAppChain {

    private static final String TAG = "ManagedAppChain";
    private boolean inProgress;
    private final ChainConfig config;
    /**
     * CompletionStep must stay last, because addSteps inserts just before the final element.
     */
    private final List<SDKBaseHandler> steps = new ArrayList<>();
    /**
     * Success results from steps are ignored. Errors clear inProgress, are logged, and go to the
     * caller's callback if it is still alive.
     */
    private final SdkContextOperations.ResultCallback chainListener = new SdkContextOperations.ResultCallback() {
        @Override
        public void onResult(int requestId, Object value) {
        }

        @Override
        public void onError(LanriLorSDKException error) {
            inProgress = false;
            LanriLorLog.warn(TAG, error);
            SdkContextOperations.ResultCallback callback = ManagedAppChain.this.callback.get();
            if (callback != null) {
                callback.onError(error);
            }
        }
    };

    private final WeakReference<SdkContextOperations.ResultCallback> callback;

    public ManagedAppChain(SdkContextOperations.ResultCallback chainListener, ChainConfig config) {
        this.callback = new WeakReference<>(chainListener);
        this.config = config;
        // buildSteps runs after config is assigned. chainListener is already set, because field
        // initializers run before the constructor body.
        buildSteps(config.getContext());
    }

    /**
     * Starts as an empty reference, so recordStep forwards nothing unless the three-argument
     * constructor replaced it.
     */
    private WeakReference<SDKBaseHandler.StepListener> externalListener = new WeakReference<>(null);

    /**
     * Handed to every run's data model; it looks up the external listener at call time.
     */
    private final SDKBaseHandler.StepListener stepListener = new SDKBaseHandler.StepListener() {

        @Override
        public void recordStep(int completed, int remaining, String stepName) {
            SDKBaseHandler.StepListener listener = externalListener != null ? externalListener.get() : null;
            if (listener != null) {
                listener.recordStep(completed, remaining, stepName);
            }
        }
    };

    public ManagedAppChain(SdkContextOperations.ResultCallback chainListener, ChainConfig config, SDKBaseHandler.StepListener stepListener) {
        this(chainListener, config);
        // Set after this(...) returns, which is before start can be called.
        externalListener = new WeakReference<>(stepListener);
    }

    /**
     * Links each step to the next and returns the first; the constructor always fills the list, so
     * it is never empty. Relinking on each start also links steps added since the last run.
     */
    private SDKBaseHandler linkSteps() {
        for (int i = 0; i < steps.size() - 1; i++) {
            SDKBaseHandler first = steps.get(i);
            SDKBaseHandler second = steps.get(i + 1);
            first.setNext(second);
        }
        return steps.get(0);
    }

    private void buildSteps(Context context) {
        steps.add(new AWDeviceIdHandler(config));
        steps.add(new InitContextHandler(config, chainListener));
        steps.add(new CommonIdHandler(context));
        steps.add(new FetchServerDetailsAnchorHandler(config, chainListener, config.isPromptRequired()));
        // The context must implement ManagedAppChainHost; it is cast without a check for these two
        // steps.
        steps.add(new FetchServerDetailsP2PHandler((ManagedAppChainHost) context, chainListener));
        steps.add(new MdmStatusHandler((ManagedAppChainHost) context, chainListener));
        steps.add(new RegisterByAnchorHandler(chainListener, false, context));
        steps.add(new ConfigurationSdkHandler(chainListener, config));
        steps.add(new VidmSettingsSyncHandler(context));
        steps.add(new UserLoginVerificationHandler(context));
        steps.add(new CompletionStep());
    }

    // Inserts the given steps before the final completion step.
    public synchronized void addSteps(List<SDKBaseHandler> extraSteps) {
        if (extraSteps != null && !extraSteps.isEmpty()) {
            for (SDKBaseHandler step : extraSteps) {
                // Each insert goes at size - 1, so the extras keep their given order: adding X
                // then Y to [..., Completion] gives [..., X, Y, Completion].
                steps.add(steps.size() - 1, step);
            }
        }
    }

    /**
     * Protected so a subclass can supply its own model; start calls it on every run.
     */
    protected SDKDataModel createDataModel() {
        return new SDKDataModelImpl(config.getContext());
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public List<SDKBaseHandler> getSteps() {
        return steps;
    }

    public SdkContextOperations.ResultCallback getChainListener() {
        return chainListener;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public interface ChainConfig extends SdkContextOperations.InitParams, SdkContextOperations.SdkSettingsPolicy {}

    /**
     * Synchronized with addSteps, so no step can be inserted while start counts and links the
     * list.
     */
    public synchronized void start() {
        inProgress = true;
        SDKDataModel chainDataModel = createDataModel();
        // Every run starts at index 0 and uses the forwarding listener above.
        chainDataModel.setStepIndex(0);
        // Steps added after start are not counted.
        chainDataModel.setStepCount(steps.size());
        chainDataModel.setStepListener(stepListener);
        SDKBaseHandler head = linkSteps();
        head.handle(chainDataModel);
    }

    public class CompletionStep extends SDKBaseHandler {

        @Override
        public void handle(SDKDataModel dataModel) {
            // Clears inProgress, schedules the settings fetch with the configured timeout, and
            // passes the SDKContextHolder instance as the result with request id 0.
            logStart(dataModel);
            inProgress = false;
            SDKContextHolder.getInstance().scheduleSdkSettingsFetch(config.getTimeoutMillis());
            SdkContextOperations.ResultCallback completionListener = callback.get();
            if (completionListener != null) {
                completionListener.onResult(0, SDKContextHolder.getInstance());
            }
        }
    }
}
