/*
 * Initializes the SDK context through the unified pin before handing control to the next handler
 * step with proceed. handle() keeps the data model and, when the context is idle or the session is
 * not valid, registers a state listener and usually initializes at once. initializeOnIdle() either
 * asks the pin controller to check the escrow state and waits for onStatusChanged(), or
 * initializes with the static passcode. When the pin is not ready, onStatusChanged() falls back to
 * authentication screens or to static initialization. Results from those screens return through
 * onResult() and onError().
 */
package com.lanrilor.keymanagement.unifiedpin;

import android.content.ComponentName;

import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.enrollment.BaseUiHandler;
import com.lanrilor.sdk.context.awsdkcontext.lifecycle.DestroyPolicy;
import com.lanrilor.util.LanriLorLog;

public class UnifiedPinHandler extends BaseUiHandler implements SdkContextOperations.ResultCallback, UnifiedPinController.Listener {
    private static final String TAG = "UnifiedPinHandler";
    private SdkContextOperations.InitParams session;
    private SdkContextOperations.ResultCallback listener;
    /**
     * Kept in a field so the same instance can be unregistered later, since a new lambda would not
     * match the registered one.
     */
    private SDKContext.State.StateListener stateListener = state -> onStateChanged(state);

    public UnifiedPinHandler(UiHost host, SdkContextOperations.ResultCallback listener, SdkContextOperations.InitParams session) {
        super(host);
        this.listener = listener;
        this.session = session;
    }

    private UnifiedPinComponent getContext() {
        // The session's context must implement UnifiedPinComponent, or this cast throws.
        return (UnifiedPinComponent) session.getContext();
    }

    private UnifiedPinController getKeyManager() {
        return getContext().getPinController();
    }

    /**
     * Called both from handle() and from the IDLE state callback; unregistering first stops a
     * later IDLE change from running initialization a second time.
     */
    private void initializeOnIdle() {
        SDKContextHolder.getInstance().getStateManager().unRegisterListener(stateListener);
        TokenKeyManager keyManager = getContext().getKeyManager();

        if ((keyManager.isEp1Valid())) {
            // Adding the listener before checkEscrowed ensures the answer reaches
            // onStatusChanged().
            getKeyManager().addListener(this);
            getKeyManager().checkEscrowed();
        } else {
            try {
                if (initializeWithStaticPasscode()) {
                    proceed(sdkData);
                }
            } catch (LanriLorSDKException e) {
                listener.onError(e);
            }
        }
    }

    /**
     * Returns true whenever it returns; failures are logged and rethrown, so callers proceed only
     * when no exception occurred.
     */
    private boolean initializeWithStaticPasscode() throws LanriLorSDKException {
        try {
            dispatcher.initialize(session);
            ((UnifiedPinComponent) session.getContext()).getPinController().clearState();
            return true;
        } catch (LanriLorSDKException e) {
            String msg = "initializeWithStaticPasscode failed: ";
            LanriLorLog.error(TAG, msg, e);
            throw e;
        }
    }

    private boolean isSessionValid() {
        sdkData.commit();
        // Valid only when first-time initialized and either auth is disabled or the session is
        // valid; data that is not first-time initialized is always invalid.
        return (sdkData.isFirstTimeInitialized() && (sdkData.isAuthTypeDisabled() || sdkData.hasValidSession()));
    }

    /**
     * Only IDLE starts initialization; other states are ignored and the listener stays registered.
     */
    private void onStateChanged(SDKContext.State state) {
        switch (state) {
            case IDLE:
                initializeOnIdle();
                break;
            default:
                break;
        }
    }

    private void launchAuthentication() {
        int navCode = 1;
        // navCode is 3 when the stored auth type is 1, no rotation is due and the current auth
        // type is 0 or 1; otherwise it is 777 if first-time initialized, else 1. This handler is
        // the callback, so results come back to onResult() and onError().
        if (sdkData.getStoredAuthType() == 1 && !sdkData.isUnifiedPinRotationDue() && (sdkData.getAuthType() == 1 || sdkData.getAuthType() == 0)) {
            navCode = 3;
            navigator.navigate(navCode, this);
        } else {
            if (sdkData.isFirstTimeInitialized()) {
                navCode = 777;
                navigator.navigate(navCode, this);
            } else {
                navigator.navigate(navCode, this);
            }
        }
    }

    @Override
    public void onError(LanriLorSDKException e) {
        listener.onError(e);
    }

    @Override
    public void onResult(int statusCode, Object data) {
        // Any result from navigation proceeds with the current data model; status code and data
        // are ignored.
        proceed(sdkData);
    }

    @Override
    public void onStatusChanged(boolean ready) {
        // The escrow check answers once, so the listener is removed before acting on it.
        getKeyManager().removeListener(this);
        if (!ready) {
            TokenKeyManager keyManager = getContext().getKeyManager();
            // A valid EP1 with the pin not ready means the passcode cannot be obtained here, so
            // the user is sent to authenticate.
            if (keyManager.isEp1Valid()) {
                String msg = "Unable to initialize SDK with PBE. Authentication required";
                LanriLorLog.warn(TAG, msg);
                launchAuthentication();
            } else {
                try {
                    if (initializeWithStaticPasscode()) {
                        proceed(sdkData);
                    }
                } catch (LanriLorSDKException e) {
                    String msg = "Failed to initialize.";
                    LanriLorLog.warn(TAG, msg);
                    listener.onError(e);
                }
            }
        } else {
            proceed(sdkData);
        }
    }

    @Override
    public void onComponentChanged(ComponentName source,
                                     UnifiedPinController ppc,
                                     UnifiedPinToken token) {

    }

    @Override
    public void onKeyRetrieved(boolean status, final byte[] bytes) {

    }

    @Override
    public void onKeyEscrowed(boolean status, final byte[] bytes) {

    }

    @Override
    public void onTokenReplaced(UnifiedPinController source,
                               UnifiedPinToken token,
                               UnifiedPinToken oldToken) {

    }


    //////////////////////////////////////
    // Handler implementation
    //////////////////////////////////////
    @Override
    public void handle(final SDKDataModel sdkData) {
        // Stored in the inherited field that isSessionValid(), launchAuthentication() and proceed
        // read.
        this.sdkData = sdkData;

        logStart(sdkData);
        SDKContext context = SDKContextHolder.getInstance();

        // For example, a context that is not IDLE but has an invalid session still registers the
        // listener and initializes.
        if (context.getState() == SDKContext.State.IDLE || !isSessionValid()) {
            SDKContextHolder.getInstance().getStateManager().registerListener(stateListener);
            // When first-time initialized and the context should be destroyed on SESSION_LOCK,
            // initialization waits for the IDLE callback registered above.
            if (!(sdkData.isFirstTimeInitialized() && context.shouldDestroy(DestroyPolicy.Event.SESSION_LOCK))) {
                initializeOnIdle();
            }
        } else {
            proceed(sdkData);
        }
    }
}
