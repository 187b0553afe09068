/*
 * Re-registers the session at most once an hour while a HMAC token exists. It runs
 * cached-credential registration, anchor registration and master HMAC validation, then ends in
 * this object. All three completion paths set the running state to NORMAL when a token is present,
 * otherwise USER_LOGIN, and release the in-progress flag. The flag and the last refresh time are
 * static, so all instances share one guard and one interval.
 */
package com.lanrilor.sdk.context.awsdkcontext.login;

import android.content.Context;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.SDKStateManager;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.handlers.MasterHmacValidationHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.RegisterByAnchorHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.RegisterWithCachedCredHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler;
import com.lanrilor.sdk.context.state.SDKRunningState;

import java.util.concurrent.atomic.AtomicBoolean;

public class SessionRefresher extends SDKBaseHandler implements SdkContextOperations.ResultCallback {
    private Context context;

    private SDKDataModel dataModel;

    private SDKStateManager stateManager;

    /**
     * 3600000 ms, which is one hour.
     */
    private final long refreshIntervalMs;

    /**
     * Starts at 0, so the first refresh in a process is always due.
     */
    private static long lastRefreshTime;

    private static AtomicBoolean refreshInProgress = new AtomicBoolean(false);

    public SessionRefresher(Context context, SDKDataModel dataModel, SDKStateManager stateManager) {
        refreshIntervalMs = 3600000L;
        this.context = context;
        this.dataModel = dataModel;
        this.stateManager = stateManager;
    }

    public void refreshSession() {
        if (!dataModel.hasHmacToken()) {
            return;
        }

        // Only one refresh runs at a time across instances; a caller that loses the compareAndSet
        // returns at once without waiting.
        if (refreshInProgress.compareAndSet(false, true)) {
            if (isRefreshDue()) {
                // The time is stamped before the chain runs, so a failed refresh still waits the
                // full interval.
                lastRefreshTime = System.currentTimeMillis();
                // The token is replaced with an empty array before registration starts.
                dataModel.setHmacToken(new byte[0]);
                // The chain ends in this handler, and RegisterByAnchorHandler reports to this
                // object as its callback, so the flag is released when the chain reaches here or a
                // callback arrives.
                new RegisterWithCachedCredHandler()
                        .setNext(new RegisterByAnchorHandler(this, true, context)
                                .setNext(new MasterHmacValidationHandler(context)
                                        .setNext(this)))
                        .handle(dataModel);
            } else {
                // Not due yet: release the flag taken above.
                refreshInProgress.set(false);
            }
        }
    }

    private boolean isRefreshDue() {
        long timeSinceLastRefresh = System.currentTimeMillis() - lastRefreshTime;
        return timeSinceLastRefresh >= refreshIntervalMs;
    }

    @Override
    public void handle(SDKDataModel model) {
        updateRunningState();
    }

    @Override
    public void onError(LanriLorSDKException error) {
        updateRunningState();
    }

    /**
     * The only place the flag is released after a refresh has started.
     */
    private void updateRunningState() {
        stateManager.updateSdkRunningState(dataModel.hasHmacToken() ? SDKRunningState.NORMAL : SDKRunningState.USER_LOGIN);
        refreshInProgress.set(false);
    }

    @Override
    public void onResult(int requestId, Object value) {
        updateRunningState();
    }
}
