/*
 * Reacts to SDK state and settings changes by registering itself with the state manager and the
 * SDK settings as soon as it is constructed. A running-state switch to REFRESH_HMAC starts a
 * session refresh, and a context-state change may refresh a token in the background. Each settings
 * change can reapply compliance restrictions, always resets the log level, and may schedule a
 * certificate update. Collaborators other than the constructor arguments are fetched from Koin.
 */
package com.lanrilor.sdk.context.state.processor;

import android.content.Context;

import com.lanrilor.apteligent.ApteligentServiceClient;
import com.lanrilor.core.compliance.ComplianceSettingsHelper;
import com.lanrilor.log.SdkLogInfoProvider;
import com.lanrilor.log.SDKLogManager;
import com.lanrilor.sdk.certificate.CertificateManager;
import com.lanrilor.sdk.configuration.SettingsListener;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.SDKStateManager;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.login.SessionRefresher;
import com.lanrilor.sdk.context.state.SDKRunningState;

import java.util.Set;

import app.queue.AsyncDispatcher;

import org.koin.java.KoinJavaComponent;

/**
 * Responsible for taking action whenever a state changes
 */
public class StateProcessor implements SDKRunningState.RunningStateListener, SettingsListener, SDKContext.State.StateListener
{

    private static final String TAG = "SDKStateProcessor";
    private SDKStateManager stateManager;
    private SDKDataModel dataModel;
    private Context context;

    public StateProcessor(final Context context, final SDKStateManager stateManager, final SDKDataModel model)
    {
        this.context = context;
        this.stateManager = stateManager;
        // The casts pick which registerListener overload applies, so the same object is registered
        // once as a running-state listener and once as a context-state listener.
        this.stateManager.registerListener((SDKRunningState.RunningStateListener) this);
        this.stateManager.registerListener((SDKContext.State.StateListener) this);
        SDKContextHolder.getInstance().getSdkSettings().addListener(this);
        this.dataModel = model;
    }

    /**
     * Resolved from Koin when the object is created, before the constructor body runs.
     */
    private ComplianceSettingsHelper logger = KoinJavaComponent.get(ComplianceSettingsHelper.class);

    @Override
    public synchronized void onStateChanged(SDKRunningState oldState, SDKRunningState newState)
    {
        // The method is synchronized, so running-state changes are handled one at a time; each
        // REFRESH_HMAC builds a new SessionRefresher, and every other state is ignored.
        switch(newState)
        {
            case REFRESH_HMAC:
                new SessionRefresher(context, dataModel, stateManager).refreshSession();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSettingsChanged(Set<String> keys) {
        // Keys match by prefix, and the break makes restrictions apply at most once per call: for
        // keys {"OfflineAccessPoliciesV2.a", "CompromisedPoliciesV2.b"} applyRestrictions runs
        // once.
        for(String key : keys) {
            if(key.startsWith("OfflineAccessPoliciesV2") || key.startsWith("CompromisedPoliciesV2")) {
                logger.applyRestrictions();
                break;
            }
        }
        // Unlike the restrictions, the log level is recomputed on every settings change, whatever
        // keys changed.
        int level = SdkLogInfoProvider.INSTANCE.getLoggingProfile(KoinJavaComponent.get(Context.class), null).getModeCode();
        SDKLogManager.INSTANCE.setLogLevel(level);
        SDKContext context = KoinJavaComponent.get(SDKContext.class);
        // This local shadows the context field; a certificate update is scheduled only while the
        // SDK is not being destroyed and is not IDLE.
        if (!context.isDestroyInProgress() && context.getState() != SDKContext.State.IDLE) {
            KoinJavaComponent.get(CertificateManager.class).scheduleCertificateUpdate(false);
        }
    }

    @Override
    public void onStateChanged(SDKContext.State state) {
        // The token refresh runs off the calling thread and only when first-time initialization is done
        // and the state is INITIALIZED or CONFIGURED.
        if (dataModel.isFirstTimeInitialized()) {
            if (state == SDKContext.State.INITIALIZED || state == SDKContext.State.CONFIGURED) {
                ApteligentServiceClient.Helper helper = KoinJavaComponent.get(ApteligentServiceClient.Helper.class);
                AsyncDispatcher.launchSimple(helper::refreshToken);
            }
        }
    }
}
