/*
 * Obtains a usable unified-pin token, loads its key into the SDK context and returns whether a
 * valid token was found. call tries three sources in order and stops at the first that yields a
 * token. First is a token rebuilt from disk storage with the device key, then the token manager's
 * cached token, then a token fetched from a peer through the pin controller. When the SDK context
 * is idle, the token's current key is set as the payload and must open the crypto provider. A
 * token that passes is saved back to the token manager.
 */
package com.lanrilor.keymanagement.unifiedpin.rotation;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenUtil;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.WrappedKeyMaterial;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ArrayUtils;
import com.lanrilor.util.ReportAdapterUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class InitTokenTask implements Callable<Boolean> {

    private static final String TAG = InitTokenTask.class.getSimpleName();

    private final Context context;
    private final int timeout;
    private final TimeUnit timeUnit;
    private final int pollInterval;
    private final boolean localOnly;
    private final boolean forceInit;

    /**
     * timeout with timeUnit bounds each blocking wait, pollInterval is used only when polling in
     * localOnly mode, and forceInit skips the check that the SDK may start without a user prompt.
     */
    public InitTokenTask(Context context, int timeout, TimeUnit timeUnit, int pollInterval, boolean localOnly, boolean forceInit) {
        this.context = context;
        this.timeout = timeout;
        this.timeUnit = timeUnit;
        this.pollInterval = pollInterval;
        this.localOnly = localOnly;
        this.forceInit = forceInit;
    }

    /**
     * Returns null when no device key is stored, or when the key manager derives an empty current
     * key from the rebuilt token, so a token that cannot yield a key never counts as found on
     * disk.
     */
    private UnifiedPinToken loadTokenFromDisk(TokenKeyManager keyManager) {
        UnifiedPinToken diskToken = null;
        if (!ArrayUtils.isEmptyBytes(keyManager.getDeviceKey())) {

            diskToken = new WrappedKeyMaterial(keyManager.getDeviceKey(),
                    keyManager.getStorage().getUserId(),
                    keyManager.getStorage().getWrappedMk(1),
                    keyManager.getStorage().getEpSalt(1),
                    keyManager.getStorage().getRs1Key(),
                    keyManager.getStorage().getRs1Bytes(),
                    keyManager.getStorage().getAuthMetaData(),
                    keyManager.getStorage().getWrappedMk(2),
                    keyManager.getStorage().getEpSalt(2),
                    keyManager.getStorage().getTokenVersion());

            if (ArrayUtils.isEmptyBytes(keyManager.getCurrentKey(diskToken))) {
                diskToken = null;
            }

        }
        return diskToken;
    }

    /**
     * In localOnly mode the controller is polled for a token; otherwise a local data bundle is
     * fetched and converted, and a converted token that carries RS1 is discarded, giving null.
     */
    private UnifiedPinToken fetchTokenFromPeer(UnifiedPinController controller) throws InterruptedException {
        UnifiedPinToken peerToken = null;
        if (localOnly) {
            peerToken = controller.pollToken(timeout, timeUnit, pollInterval);
        }
        else {
            Bundle tokenBundle = controller.fetchLocalData(timeout, timeUnit);
            if(tokenBundle != null) {
                peerToken = TokenUtil.fromBundle(tokenBundle);
                if (peerToken.hasRs1()) {
                    peerToken = null;
                }
            }
        }
        return peerToken;

    }

    /**
     * Blocks init only when the SDK context is already ready yet the account is not authenticated,
     * no token is stored, or a destroy is in progress; a context that is not ready always allows
     * init.
     */
    private boolean checkSdkInitAllowed() {
        SDKContext sdkContext = SDKContextHolder.getInstance();
        boolean isSdkReady = sdkContext.isReady();
        if (isSdkReady) {
            boolean hasKeys = new SDKDataModelImpl(context).getAccount().isAuthenticated();
            UnifiedPinComponent component = (UnifiedPinComponent) context.getApplicationContext();

            if (!(hasKeys && component.getTokenStore().hasToken() && !sdkContext.isDestroyInProgress())) {
                LanriLorLog.error(TAG, "Keys are destructed and SDK cannot be initialized without user prompt");
                return false;
            }
        }
        return true;
    }

    @Override
    public Boolean call() throws Exception {
        // Don't init, if the SDK cannot be initialized without user prompt
        if (!forceInit && !checkSdkInitAllowed()) {
            return false;
        }
        Context context = this.context.getApplicationContext();
        UnifiedPinComponent component = (UnifiedPinComponent) context;
        UnifiedPinController controller = component.getPinController();
        TokenKeyManager keyManager = component.getKeyManager();
        TokenManager tokenManager = component.getTokenStore();

        // 1. check if we have a token in local disk.
        UnifiedPinToken token = loadTokenFromDisk(keyManager);

        // 2. get token from cache. Do this only if we dint find one in disk
        if (token == null) {
            // The cached token is read only when none came from disk, and it gets RS1 filled in if
            // zeroed before the null test decides whether a peer is asked.
            token = tokenManager.getToken();

            // Make sure the RS1 value is in the token
            ensureRs1(tokenManager, token);

            // Only if we have no token, look for another token
            if (token == null) {

                // 3. fetch through channel provider
                token = fetchTokenFromPeer(controller);
                // When EP1 is invalid the peer token goes to the key manager without an unlock
                // check and to the token manager only if it lacks RS1; otherwise it must unlock
                // against the key manager before both stores take it.
                if(token != null && !keyManager.isEp1Valid()) {
                    keyManager.storeToken(token);
                    if (!token.hasRs1()) {
                        tokenManager.storeToken(token);
                    }
                } else if (token != null && token.unlock(keyManager, true)) {
                    keyManager.storeToken(token);
                    tokenManager.storeToken(token);
                } else {
                    // A peer token that is absent or fails to unlock is rejected.
                    LanriLorLog.error(TAG, "Token requested is incorrect or not present");
                    return false;
                }

            }
        }

        UnifiedPinToken validToken = null;
        SDKContext sdkContext = SDKContextHolder.getInstance();

        // Only an idle SDK context gets the payload set; in any other state the token is accepted
        // as it is.
        if (sdkContext.getState() == SDKContext.State.IDLE) {
            byte[] passcode = keyManager.getCurrentKey(token);
            if(ArrayUtils.isEmptyBytes(passcode)) {
                LanriLorLog.error(TAG, "could not getMasterKeyPasscode received token is not same as expected");
                // An empty key reads the attempt counter and reports INVALID_TOKEN, leaving
                // validToken null so call returns false.
                component.getAttemptCounter().getAttempts();
                ReportAdapterUtil.reportPreferenceError(context, PreferenceErrorListener.PreferenceErrorCode.INVALID_TOKEN, "could not getMasterKeyPasscode received token is not same as expected");
            } else {

                sdkContext.setPayload(context, passcode);
                if (!sdkContext.getCryptoProvider().hasData()) {
                    LanriLorLog.error(TAG, "invalid token for master key manager");
                    ReportAdapterUtil.reportPreferenceError(context, PreferenceErrorListener.PreferenceErrorCode.INVALID_TOKEN, "invalid token for master key manager");
                    component.getAttemptCounter().getAttempts();
                } else {
                    // The attempt counter is cleared only once the payload has opened the crypto
                    // provider.
                    component.getAttemptCounter().reset();
                    validToken = token;
                }

            }
        } else {
            validToken = token;
        }

        if (validToken != null) {
            // Every accepted token, including one loaded from disk, is written back to the token
            // manager before returning.
            tokenManager.storeToken(validToken);
        }
        return validToken != null;
    }

    /**
     * For a zeroed token, waits up to the timeout for the token manager's token and copies its RS1
     * if that token is not zeroed; an interrupt is logged and the token is left unchanged.
     */
    @VisibleForTesting
    void ensureRs1(@NonNull TokenManager tokenManager, @Nullable UnifiedPinToken token) {
        // Make sure the RS1 value is in the token
        if(token != null && token.isZeroed()) {
            try {
                UnifiedPinToken diskToken = tokenManager.waitForToken(timeout, timeUnit);
                if (diskToken != null && !diskToken.isZeroed()) {
                    token.setRs1(diskToken.getRs1());
                }
            } catch (InterruptedException e) {
                LanriLorLog.warn(TAG, "ensureRS1: error", e);
            }
        }
    }
}
