/*
 * Background job service that dispatches each queued Intent by its action string. It hands an
 * alarm-manager key from the extras to KeyAlarmScheduler, stores a unified-pin token rebuilt from
 * a Bundle and then syncs it to peers over a P2P channel, or calls refresh on the token store. The
 * application context must implement UnifiedPinComponent, and for token storage also
 * ChannelProvider, because both are reached by casts. clearTokenStorage is the static entry that
 * queues the refresh action.
 */
package com.lanrilor.keymanagement;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenUtil;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.keymanagement.unifiedpin.UnifiedPinTokenChannel;
import com.lanrilor.sdk.AWJobIntentService;
import com.lanrilor.sdk.LanriLorSDKBaseIntentService;
import com.lanrilor.sdk.p2p.ChannelProvider;
import com.lanrilor.sdk.p2p.P2PChannel;
import com.lanrilor.util.ArrayUtils;
import com.lanrilor.util.LanriLorLog;

/**
 * Service to perform unified pin related actions like store
 * token to long-term store, or clear the token from storage.
 */
public class UnifiedPinService extends AWJobIntentService
{
     /**
      * The same string is also written out literally in clearTokenStorage and onHandleWork, so all
      * three must be changed together.
      */
     public static final String ACTION_CLEAR_TOKEN_STORAGE = "com.lanrilor.intent.action.AW_CLEAR_TOKEN_STORAGE";
     private static final String TAG = "UnifiedPinService";

    /**
     * Triggers the SDK to clear the stored token
     *
     * @param context context from which this is performed
     */
    public static void clearTokenStorage(final Context context)
    {
        // The Intent carries only the action, with no extras, and is processed later through
        // onHandleWork rather than on the caller's thread.
        LanriLorSDKBaseIntentService.enqueueIntentService(context,
                new Intent().setAction("com.lanrilor.intent.action.AW_CLEAR_TOKEN_STORAGE"), UnifiedPinService.class);
    }

    public static ComponentName getComponentName(@NonNull Context context) {
        return new ComponentName(context.getApplicationContext(), UnifiedPinService.class);
    }

    private TokenManager getTokenStore() {
        // The cast throws ClassCastException if the application class does not implement
        // UnifiedPinComponent.
        final UnifiedPinComponent unifiedPinComponent = (UnifiedPinComponent) getApplicationContext();
        return unifiedPinComponent.getTokenStore();
    }

   private void handleAlarmManagerKey(final Intent intent)
    {
        //retrieve key from bundle
        final byte[] aamKey = intent.getByteArrayExtra("alarm_manager_key");
        // When isEmptyBytes reports the extra as empty, the error is logged and the scheduler is
        // never obtained or given a payload.
        if(ArrayUtils.isEmptyBytes(aamKey))
        {
            LanriLorLog.error(TAG, "unable to read from alarm manger");
            return;
        }
        final KeyAlarmScheduler alarmScheduler = KeyAlarmScheduler.getInstance(getApplicationContext());
        alarmScheduler.storePayload(aamKey);
    }

    private void clearToken()
    {
        final TokenManager tokenManager = getTokenStore();
        tokenManager.refresh();
    }

    private UnifiedPinComponent getPinApplication() {
        return (UnifiedPinComponent) getApplicationContext();
    }

    private void storeToken(final Intent intent) {
        final Bundle bundle = intent.getParcelableExtra("data");
        final UnifiedPinToken token = TokenUtil.fromBundle(bundle);

        // A null result from TokenUtil.fromBundle leaves the store untouched and skips peer
        // syncing too.
        if(token == null) {
            LanriLorLog.warn(TAG, "onTriggerAlarmStorage: token is null");
            return;
        }

        final TokenManager tokenStore = getPinApplication().getTokenStore();
        // The result of storeToken is not used, so peer syncing below runs whatever the store
        // outcome.
        tokenStore.storeToken(token);

        // sync the token to peer apps over the P2P channel
        final P2PChannel tokenChannel = ((ChannelProvider) getApplicationContext()).getChannel(UnifiedPinTokenChannel.buildChannelId(getApplicationContext()));
        // With no channel for the built id, the token stays stored locally and no sync happens.
        if (tokenChannel != null) {
            tokenChannel.syncAll();
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Actions other than the three checked below fall through every branch and are dropped
        // without logging.
        if (intent != null) {
            String action=intent.getAction();

            String message = "onHandleIntent action=" + action;
            if("com.lanrilor.intent.action.TOKEN_AW_STORAGE".equals(intent.getAction())) {
                handleAlarmManagerKey(intent);
            }
            else if("com.lanrilor.unifiedpin.intent.action.TOKEN_STORAGE".equals(action)) {
                storeToken(intent);
            } else if("com.lanrilor.intent.action.AW_CLEAR_TOKEN_STORAGE".equals(action)) {
                clearToken();
            }
        }
    }

}
