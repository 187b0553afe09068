/*
 * Handles SDK lifecycle actions for one application: wiping stored data, reacting to SDK state
 * changes, and marking a stored PIN token as no longer authenticated. clearAppData logs and
 * reports the wipe reason, then sends an explicit intent to the app's own intent service. That
 * service is started in the foreground on Android O and later, or through the legacy base-service
 * path otherwise. handleSdkStateChange either times out the session or, when the SDK is idle,
 * rewrites the local PIN token and pushes it over the peer channel.
 */
package com.lanrilor.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.lanrilor.keymanagement.unifiedpin.UnifiedPinTokenChannel;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenUtil;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.login.session.SessionManager;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.p2p.ChannelProvider;
import com.lanrilor.sdk.p2p.P2PChannel;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ReportAdapterUtil;

import java.util.concurrent.TimeUnit;

/**
 * The service intent helper
 */
public class LanriLorSDKServiceIntentHelper {
    private static final String LOG_TAG = "LanriLorSDKServiceIntentHelper";
    private final Context appContext;

    public LanriLorSDKServiceIntentHelper(Context context) {
        appContext = context;
    }

    /**
     * This method clears all the user related data for the current application.
     */
    @Deprecated
    public static void clearAllStorage(@NonNull Context context) {
        // The context argument is ignored; the wipe goes through the clear action held by the
        // shared SDK context.
        SDKContextHolder.getInstance().getClearAction().clearAll();
    }

    /**
     * Handles change in SDK state: times out the session when the state is not IDLE, otherwise invalidates the
     * authentication of the current user.
     */
    @WorkerThread
    public static void handleSdkStateChange(Context context) {
        if (SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE) {
            SessionManager.getInstance(context).onAuthenticationTimeout();
        } else {
            invalidateAuthentication(context);
        }
    }

    private static void invalidateAuthentication(Context context) {
        // Does anything only off the main thread, because fetchLocalData blocks for up to two
        // seconds; any other context or a main-thread call makes this a no-op.
        if (context != null
                && context instanceof UnifiedPinComponent
                && Looper.myLooper() != Looper.getMainLooper()) {
            UnifiedPinToken token = null;
            Bundle data = null;
            try {
                // If interrupted, data stays null and the method falls through without changes,
                // with the interrupt flag restored for the caller.
                data = ((UnifiedPinComponent) context).getPinController().fetchLocalData(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // this will safely return with token as null
                Thread.currentThread().interrupt();
            }
            if (data != null) {
                token = TokenUtil.fromBundle(data);
            }
            if (token != null) {
                AuthMetaData authMetaData = token.getAuthMetaData();
                // Only a token still marked authenticated is rewritten, so once it is cleared,
                // later calls neither save nor push again.
                if (authMetaData != null && authMetaData.isUserAuthenticated) {
                    authMetaData.isUserAuthenticated = false;
                    // set a new timestamp on the token
                    token.userId = TokenUtil.currentUtcMillis();
                    ((UnifiedPinComponent) context).getPinController().saveToken(token);
                    // push the updated token over the channel
                    P2PChannel channel =
                            ((ChannelProvider) context).getChannel(UnifiedPinTokenChannel.buildChannelId(context));
                    // When no channel exists for this context's id, the token is saved locally but
                    // not pushed to peers.
                    if (channel != null) {
                        channel.pushLocalData();
                    }
                }
            }
        }
    }

    private void startLegacyService(Intent intent) {
        // Used below Android O, with the service name built the same way as in clearAppData.
        LanriLorSDKBaseIntentService.startServiceIntent(appContext, intent, appContext.getPackageName() + LanriLorSDKConstants.INTENT_SERVICE_SUFFIX);
    }

    /**
     * Sends a intent to service to clear all the data for current application
     *
     * @param reason is reason code to clear data
     * @return the helper, allowing multiple methods to be chain called.
     */
    public LanriLorSDKServiceIntentHelper clearAppData(ClearReasonCode reason) {
        LanriLorLog.warn(LanriLorSDKConstants.CLEAR_APP_LOG_TAG, "sending intent to service to clear app data with clear reason " + reason);
        ReportAdapterUtil.reportPreferenceEvent(appContext, PreferenceErrorListener.PreferenceErrorCode.WIPE_REASON, "SDK Wipe clear reason code " + reason);
        Intent intent = new Intent();
        // Targets the app's own service by its package name plus the suffix, so the intent goes
        // only to this application.
        intent.setClassName(appContext, appContext.getPackageName() + LanriLorSDKConstants.INTENT_SERVICE_SUFFIX);
        intent.putExtra(LanriLorSDKConstants.EXTRA_MESSAGE_TYPE, LanriLorSDKConstants.EXTRA_CLEAR_APP_DATA);
        intent.putExtra(LanriLorSDKConstants.EXTRA_IS_LOCAL_BROADCAST, true);
        intent.putExtra(LanriLorSDKConstants.EXTRA_NEED_CLEAR_APP_DATA, true);
        // The reason travels as its own extra, alongside the flags above, so the service receives
        // why the wipe was requested.
        intent.putExtra(LanriLorSDKConstants.EXTRA_CLEAR_APP_REQUEST_CODE, reason);
        // Android O and later restrict starting services from the background, so the foreground
        // start is used there, and the service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent);
        } else {
            startLegacyService(intent);
        }

        return this;
    }
}
