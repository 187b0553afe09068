/*
 * Shares one unified PIN token among cooperating apps over a peer-to-peer channel and keeps local
 * key storage in step with it. Incoming peer bundles are first screened by shouldAcceptMerge and
 * bundlesEqual, then saveMergedData unlocks the token and persists it through TokenKeyManager and
 * TokenManager; outgoing replies come from fetchLocalData, and lookups fall back from memory to
 * local storage to peers in pollToken. Escrow, init and rotation work is queued on the task queue
 * named CHANNEL_NAME, and each result fans out to the registered listeners. The listener set is
 * shared across threads, so each notification snapshots it under a lock and runs the callbacks on
 * the channel looper.
 */
package com.lanrilor.keymanagement.unifiedpin;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowRequestParams;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.MasterKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenUtil;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.keymanagement.unifiedpin.rotation.AuthRotationTask;
import com.lanrilor.keymanagement.unifiedpin.rotation.InitFromEscrowTask;
import com.lanrilor.keymanagement.unifiedpin.rotation.InitTokenTask;
import com.lanrilor.keymanagement.unifiedpin.rotation.PinRotationTask;
import com.lanrilor.login.SDKLoginSettingsHelper;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.sdk.LanriLorSDKServiceIntentHelper;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.lifecycle.DestroyPolicy;
import com.lanrilor.sdk.p2p.AbstractP2PChannel;
import com.lanrilor.sdk.p2p.ChannelCallback;
import com.lanrilor.sdk.p2p.ChannelProvider;
import com.lanrilor.sdk.p2p.P2PChannel;
import com.lanrilor.sdk.p2p.P2PDataCollector;
import com.lanrilor.sdk.p2p.P2PTimeoutPolicy;
import com.lanrilor.sdk.p2p.P2PTimeoutPolicyProvider;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ArrayUtils;

import app.queue.BackgroundTaskQueue;
import app.queue.SuccessListener;
import app.queue.TaskCallback;
import app.queue.TaskFuture;
import app.queue.TaskQueueManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class UnifiedPinTokenChannel extends AbstractP2PChannel implements UnifiedPinController, TokenManager.Listener, ChannelCallback {
    /**
     * Log tag used for the passcode rotation outcome messages.
     */
    private static final String LOG_TAG2 = "DefaultTokenChannel";

    /**
     * Serves both as the channel name returned by getName and as the name of the task queue that
     * every escrow, init and rotation task is submitted to.
     */
    public static final String CHANNEL_NAME = "DefaultTokenChannel";
    private final String channelName;
    /**
     * Token store passed in by the caller; the constructor registers this channel as its listener.
     */
    private final TokenManager tokenCache;
    /**
     * Taken from the application component; it holds the device key and the storage that wrapped
     * master keys are read from.
     */
    private final TokenKeyManager keyManager;

    /**
     * Key in the default shared preferences that onMergedData sets to true once a merged bundle
     * has been applied without triggering an app clear.
     */
    public static final String TOKEN_APPLIED_KEY = "token_applied";
    /**
     * Posts the init, escrow and rotation notifications onto the looper given to the constructor,
     * so listeners get them on that thread whatever thread finished the task.
     */
    private final Handler callbackHandler;
    /**
     * Used as a set: every value is null. All access synchronizes on the map itself, and it must
     * exist before the constructor calls addListener.
     */
    private Map<Listener, Object> tokenListeners;
    /**
     * Used by fireTokenResponse only when it is called from a thread other than the channel
     * looper.
     */
    private final Handler responseHandler;

    static {
        // Runs once at class load, so the queue priority is already set before any instance
        // submits a task.
        TaskQueueManager.getInstance().setPriority(CHANNEL_NAME, -1);
    }

    /**
     * The application context must implement UnifiedPinComponent, or the cast throws.
     * tokenListeners is created before addListener(this) runs at the end, so the channel also
     * receives its own onComponentChanged calls.
     */
    public UnifiedPinTokenChannel(final Context context, final Looper looper, TokenManager tokenCache) {
        super(context, looper);
        this.channelName = CHANNEL_NAME;
        tokenListeners = new HashMap<>();
        this.responseHandler = new Handler(looper);
        UnifiedPinComponent component = (UnifiedPinComponent) context.getApplicationContext();
        keyManager = component.getKeyManager();
        callbackHandler = new Handler(looper);
        this.tokenCache = tokenCache;
        tokenCache.addListener(this);
        addListener(this);
    }

    /**
     * Registers a collector that needs minResponses replies, asks the peers to sync, then blocks
     * for up to timeout. The finally block removes the collector even if the wait is interrupted,
     * so no stale collector keeps receiving responses.
     */
    private UnifiedPinToken fetchTokenFromPeers(int timeout, TimeUnit timeoutUnit, int minResponses) throws InterruptedException {
        P2PDataCollector p2PDataCollector = new P2PDataCollector(context, minResponses, (bundle, dataCollected) -> {
            // Ranking rule: the incoming bundle wins (1) only when it holds a token that is newer
            // than the best one collected so far; otherwise it is ranked lower (-1).
            if (TokenUtil.fromBundle(bundle) != null && TokenUtil.isNewerToken(TokenUtil.fromBundle(bundle), TokenUtil.fromBundle(dataCollected))) {
                return 1;
            }
            return -1;
        });
        addListener(p2PDataCollector);
        ChannelProvider channelProvider = (ChannelProvider) context.getApplicationContext();
        P2PChannel channel = channelProvider.getChannel(getId());
        // When the application's ChannelProvider has no channel for this id, no sync is requested,
        // but the collector still waits until awaitResult returns.
        if (channel != null) {
            syncAll();
        }

        Bundle p2PData;
        try {
            p2PData = p2PDataCollector.awaitResult(timeout, timeoutUnit);
        } finally {
            removeListener(p2PDataCollector);
        }
        UnifiedPinToken resultToken = TokenUtil.fromBundle(p2PData);
        StringBuilder sb = new StringBuilder();
        sb.append("SITHfetchToken() return token :");
        sb.append(resultToken != null && resultToken.isUsable());
        sb.toString();
        return resultToken;
    }

    /**
     * Copies the listener keys under the lock so that add or remove calls made during dispatch
     * cannot disturb the iteration. Then it posts onStatusChanged to the looper.
     */
    private void notifyInitResponse(Boolean success) {
        StringBuilder sb = new StringBuilder();
        sb.append("fireValidateInitResponse ");
        sb.append(success);
        sb.toString();
        final ArrayList arrayList;
        synchronized (tokenListeners) {
            arrayList = new ArrayList(tokenListeners.keySet());
        }
        callbackHandler.post(() -> {
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                ((Listener) it.next()).onStatusChanged(success);
            }
        });
    }

    /**
     * Same snapshot-and-post pattern as notifyInitResponse, but calls onKeyEscrowed and passes the
     * passcode through unchanged.
     */
    private void notifyRotationValidated(Boolean success, byte[] passcode) {
        StringBuilder sb = new StringBuilder();
        sb.append("fireValidateRotationResponse ");
        sb.append(success);
        sb.toString();
        final ArrayList arrayList;
        synchronized (tokenListeners) {
            arrayList = new ArrayList(tokenListeners.keySet());
        }
        callbackHandler.post(() -> {
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                ((Listener) it.next()).onKeyEscrowed(success, passcode);
            }
        });
    }

    /**
     * Delivers onKeyRetrieved; the passcode comes from changePasscode (the new passcode) or from
     * storeToken (the key manager's current key for the token), and it is null on failure.
     */
    private void notifyRotationResult(Boolean success, byte[] oldPasscode) {
        StringBuilder sb = new StringBuilder();
        sb.append("fireValidateRotationResponse ");
        sb.append(success);
        sb.toString();
        final ArrayList arrayList;
        synchronized (tokenListeners) {
            arrayList = new ArrayList(tokenListeners.keySet());
        }
        callbackHandler.post(() -> {
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                ((Listener) it.next()).onKeyRetrieved(success, oldPasscode);
            }
        });

    }

    public static final String buildChannelId(Context context) {
        String host = getSharedPrefs(context).getString("host", "").toLowerCase();
        if (!host.startsWith("http") && !host.startsWith("https")) {
            host = "https://" + host;
        }
        if (!TextUtils.isEmpty(host)) {
            host = Uri.parse(host).getHost();
        }
        String groupId = getSharedPrefs(context).getString("groupId", "");
        return host + groupId + "unifiedpin";
    }

    /**
     * Returns the cache's latest token only when a non-empty device key exists and the key manager
     * can derive a current key for that token; otherwise it returns null.
     */
    private UnifiedPinToken loadLocalToken() {
        if (ArrayUtils.isEmptyBytes(keyManager.getDeviceKey())) {
            return null;
        }
        UnifiedPinToken tokenFromCache = tokenCache.getLatestToken();
        if (keyManager.getCurrentKey(tokenFromCache) != null) {
            return tokenFromCache;
        }
        return null;
    }

    /**
     * Starts a non-resume init with a 1 second timeout and 1 retry. All four conditions must hold:
     * the SDK is IDLE, the token has no rs1, a current key exists for it, and the user is
     * authenticated.
     */
    private void startBackgroundInitIfIdle(@NonNull UnifiedPinToken token) {
        if (SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE && !token.hasRs1() && keyManager.getCurrentKey(token) != null && token.getAuthMetaData().isUserAuthenticated) {
            LanriLorLog.info("PBEChannelToken", "initializing app in background current state is IDLE");
            requestEscrowWithTimeout(false, 1, TimeUnit.SECONDS, 1);
        }
    }

    /**
     * A token that parses but has no auth metadata is treated as the max-attempt signal. Local
     * state is cleared before the app data wipe is requested. It returns false, and does nothing,
     * for a missing token or one that carries metadata.
     */
    private boolean clearIfMaxAttemptsReached(Bundle bundle) {
        UnifiedPinToken token = TokenUtil.fromBundle(bundle);
        if (token == null || token.getAuthMetaData() != null) {
            return false;
        }
        clearState();
        LanriLorLog.warn("SDKClearApp", "app clear triggered by channel due to incorrect attempt reached");
        clearAppOnMaxAttempts();
        return true;
    }

    /**
     * The posted form of fireTokenResponse's dispatch; it runs on the channel looper with the
     * listener snapshot taken by the caller.
     */
    private void dispatchTokenResponse(ArrayList listeners, ComponentName componentName, UnifiedPinToken token) {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            ((Listener) it.next()).onComponentChanged(componentName, this, token);
        }
    }

    /**
     * Runs PinRotationTask on the calling thread. rotateWithStoredKey calls it from the background
     * queue. On success it may start a background init from the cached token. Exceptions are
     * logged and not rethrown, so listeners are not told of the outcome.
     */
    private void rotatePasscode(byte[] passcode, UnifiedPinToken token) {
        try {
            PinRotationTask task = new PinRotationTask(context, passcode, token);
            boolean result = task.call();
            if (result) {
                LanriLorLog.info(LOG_TAG2, "Passcode rotated successfully");
                startBackgroundInitIfIdle(tokenCache.getToken());
                return;
            }
            LanriLorLog.info(LOG_TAG2, "Passcode rotation failed");
        } catch (Exception e) {
            LanriLorLog.error("PBEChannelToken", "Token rotation failed", e);
        }
    }

    /**
     * Reports the result of changePasscode, passing the new passcode whatever the Boolean says.
     */
    private void onRotationSucceeded(byte[] newPinCode, Boolean status) {
        notifyRotationResult(status, newPinCode);
    }

    /**
     * A failed AuthRotationTask is reported as false with no passcode.
     */
    private void onRotationException(Exception ex) {
        LanriLorLog.error("PBERotate", "PBE: rotate exception: " + ex);
        notifyRotationResult(Boolean.FALSE, null);
    }

    /**
     * The passcode reported after storeToken is whatever current key the key manager derives for
     * the given token.
     */
    private void onRotationCompleted(UnifiedPinToken token, Boolean status) {
        byte[] passcode = keyManager.getCurrentKey(token);
        notifyRotationResult(status, passcode);
    }

    /**
     * A failed PinRotationTask is reported as false with no passcode.
     */
    private void onRotationFailed(Exception ex) {
        LanriLorLog.error("PBERotate", "PBE: rotate exception", ex);
        notifyRotationResult(Boolean.FALSE, null);
    }

    /**
     * Lookup order: the in-memory token; then, on API 23+ with a stored token present, a wait of
     * up to timeout for it to load; then the peers. The worst case can therefore block about twice
     * the timeout, e.g. 5 s on storage plus 5 s on peers.
     */
    private UnifiedPinToken readTokenFromStorageOrPeers(int timeout, TimeUnit timeoutUnit, int minResponses) throws InterruptedException {
        String logMessage = "readFromStorageAndP2P() called with: timeout = [" + timeout + "], timeoutUnit = [" + timeoutUnit + "], minResponses = [" + minResponses + "]";
        UnifiedPinToken cachedToken = tokenCache.getToken();
        LanriLorLog.error("PBEStorage", "readFromStorageAndP2P() getCachedToken :" + (cachedToken != null ? Boolean.valueOf(cachedToken.isUsable()) : null));
        if (cachedToken == null) {
            tokenCache.isRunning();
            if (Build.VERSION.SDK_INT >= 23 && tokenCache.hasToken()) {
                cachedToken = tokenCache.waitForToken(timeout, timeoutUnit);
            }
            if (cachedToken == null) {
                cachedToken = fetchTokenFromPeers(timeout, timeoutUnit, minResponses);
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(" readFromStorageAndP2P() return token :");
        sb.append(cachedToken != null && cachedToken.isUsable());
        sb.toString();
        return cachedToken;
    }

    /**
     * Does nothing when no escrow password is stored. Otherwise the rotation runs on
     * BackgroundTaskQueue rather than the CHANNEL_NAME queue, so it is not ordered with the escrow
     * and init tasks.
     */
    private void rotateWithStoredKey(UnifiedPinToken storedToken) {
        final byte[] passcode = MasterKeyManager.getEscrowPassword(context);
        if (ArrayUtils.isEmptyBytes(passcode)) {
            return;
        }
        BackgroundTaskQueue.submit(() -> rotatePasscode(passcode, storedToken));
    }

    /**
     * Requests a full app data clear, tagged as a max-attempt violation.
     */
    private void clearAppOnMaxAttempts() {
        new LanriLorSDKServiceIntentHelper(context).clearAppData(ClearReasonCode.MAX_ATTEMPT_VIOLATION);
    }

    /**
     * Token store callback; it changes no state here.
     */
    @Override
    public void onTokenChanged(TokenManager tokenManager, UnifiedPinToken token) {
        StringBuilder sb = new StringBuilder();
        sb.append("onTokenStored ");
        sb.append(token != null ? Boolean.valueOf(token.isUsable()) : null);
        sb.toString();
    }

    @Override
    public void saveToken(@NonNull UnifiedPinToken token) {
        StringBuilder sb = new StringBuilder();
        sb.append("saveToken ");
        sb.append(token != null ? Boolean.valueOf(token.isUsable()) : null);
        sb.toString();
        tokenCache.setToken(token);
        // The cache is updated before persisting; storage is written even if storeToken reports
        // false.
        tokenCache.storeToken(token);
        keyManager.storeToken(token);
    }

    @Override
    public void changePasscode(@NonNull byte[] oldPasscode, @NonNull byte[] newPasscode, @NonNull AuthMetaData authMetaData) {
        TaskFuture<Boolean> future = TaskQueueManager.getInstance().submitCallable(CHANNEL_NAME, new AuthRotationTask(context, oldPasscode, newPasscode, authMetaData));
        if (future != null) {
            future.addSuccessListener((SuccessListener<Boolean>) aBoolean -> onRotationSucceeded(newPasscode, aBoolean)).addFailureListener(ex -> onRotationException(ex));
        }
    }

    @Override
    protected boolean shouldAcceptMerge(Bundle saved, Bundle incoming) {
        boolean isNewer = TokenUtil.isNewerToken(TokenUtil.fromBundle(saved), incoming != null ? TokenUtil.fromBundle(incoming) : null);
        String logMessage = "isNewerData return " + isNewer;
        return isNewer;
    }


    @Override
    @SuppressLint({"CommitPrefEdits"})
    public void onMergedData(Bundle bundle) {
        if (!clearIfMaxAttemptsReached(bundle)) {
            getPreferences().edit().putBoolean(TOKEN_APPLIED_KEY, true).apply();
        }
    }

    /**
     * Feeds peer responses to every listener, including any P2PDataCollector that
     * fetchTokenFromPeers registered. It does nothing when there are no listeners. It dispatches
     * inline when already on the channel looper and posts otherwise.
     */
    protected void fireTokenResponse(final ComponentName provider, final UnifiedPinToken tk) {
        ArrayList arrayList;
        synchronized (tokenListeners) {
            arrayList = new ArrayList(tokenListeners.keySet());
        }
        int size = arrayList.size();
        String logMessage = "fireTokenResponse for " + provider + ", listeners=" + size;
        if (size > 0) {
            if (Looper.myLooper() != this.looper) {
                responseHandler.post(() -> UnifiedPinTokenChannel.this.dispatchTokenResponse(arrayList, provider, tk));
                return;
            }
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                ((Listener) it.next()).onComponentChanged(provider, this, tk);
            }
        }
    }

    /**
     * Default preferences of the application context; both TOKEN_APPLIED_KEY and the
     * change-passcode flag read by isInitialized live here.
     */
    protected SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    @Override
    public void clearState() {
        tokenCache.start();
        tokenCache.refresh();
        keyManager.clear();
        LanriLorLog.info("PBEStorage", "Token cleared from storage");
    }


    @Override
    public TaskFuture<Boolean> checkEscrowed() {
        P2PTimeoutPolicy policy = P2PTimeoutPolicyProvider.getInstance(context);
        return requestEscrowWithTimeout(true, policy.getTimeout(this.getId()), policy.getTimeUnit(this.getId()), policy.getRetryCount(this.getId()));
    }

    @Override
    public void removeListener(final Listener listener) {
        synchronized (tokenListeners) {
            tokenListeners.remove(listener);

        }
    }

    @Override
    public TaskFuture<Boolean> requestEscrowWithTimeout(boolean isResume, int timeout, TimeUnit timeoutUnit, final int retryCount) {
        String logMessage = "empty init called " + isResume + " --" + timeout + "--" + timeoutUnit + "--" + retryCount;
        TaskFuture<Boolean> future = TaskQueueManager.getInstance().submitCallable(CHANNEL_NAME, new InitTokenTask(context, timeout, timeoutUnit, retryCount, isResume, false));
        if (future != null) {
            future.addListener(new TaskCallback<Boolean>() {
                @Override
                public void onFailure(Exception ex) {
                    notifyInitResponse(Boolean.FALSE);
                }

                @Override
                public void onSuccess(Boolean bool) {
                    notifyInitResponse(bool);
                }
            });
        }
        return future;
    }

    @Override
    public boolean bundlesEqual(Bundle persisted, Bundle p2p) {
        if (persisted == null && p2p == null) {
            return true;
        }
        UnifiedPinToken persistedToken = TokenUtil.fromBundle(persisted);
        UnifiedPinToken peerToken = TokenUtil.fromBundle(p2p);
        return peerToken != null && peerToken.equals(persistedToken);
    }

    @Override
    public boolean isInitialized() {
        SharedPreferences preferences = getPreferences();
        boolean isStoredAndNotRotated = keyManager.isEp1Valid()
                && !preferences.getBoolean("unifiedpin_change_passcode", false)
                && !keyManager.isUnlocked();
        String logMessage = "isTokenStoredAndRotated " + isStoredAndNotRotated;
        return isStoredAndNotRotated;
    }

    @Override
    public UnifiedPinToken pollToken(int timeout, TimeUnit unit, int numresponses) throws InterruptedException {
        String logMessage = "SITH requestAndSaveTokenFromMemoryOrStorageOrChannel  minResponses=" + numresponses;
        UnifiedPinToken cachedToken = tokenCache.getToken();
        if (cachedToken == null) {
            cachedToken = loadLocalToken();
            if (cachedToken != null) {
                tokenCache.storeToken(cachedToken);
            } else {
                cachedToken = readTokenFromStorageOrPeers(timeout, unit, numresponses);
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("requestAndSaveTokenFromMemoryOrStorageOrChannel return token :");
        sb.append(cachedToken != null ? Boolean.valueOf(cachedToken.isUsable()) : null);
        sb.toString();
        return cachedToken;
    }


    @Override
    public String getId() {
        return buildChannelId(this.context.getApplicationContext());
    }

    @Override
    public String getName() {
        return channelName;
    }

    @Override
    public void storeToken(@NonNull byte[] oldAuthData, @NonNull UnifiedPinToken token) {
        TaskFuture<Boolean> future = TaskQueueManager.getInstance().submitCallable(channelName, new PinRotationTask(context, oldAuthData, token));
        if (future != null) {
            future.addSuccessListener((SuccessListener<Boolean>) aBoolean -> onRotationCompleted(token, aBoolean)).addFailureListener(ex -> onRotationFailed(ex));
        }
    }

    @Override
    public synchronized TaskFuture<Boolean> escrowPasscode(EscrowRequestParams escrowParams, byte[] newAuthData, @NonNull AuthMetaData authMetaData) {
        return escrowPasscodeOverride(escrowParams, newAuthData, authMetaData, false);
    }


    @Override
    public UnifiedPinToken fetchToken(int timeout, TimeUnit unit, int minResponses) throws InterruptedException {
        String logMessage = "SITH requestTokenFromChannel() called with: timeout = [" + timeout + "], timeoutUnit = [" + unit + "], minResponses = [" + minResponses + "]";
        UnifiedPinToken token = fetchTokenFromPeers(timeout, unit, minResponses);
        StringBuilder sb = new StringBuilder();
        sb.append(" requestTokenFromChannel() return token :");
        boolean usable = false;
        if (token != null && token.isUsable()) {
            usable = true;
        }
        sb.append(usable);
        sb.toString();
        return token;
    }


    @Override
    public Bundle fetchLocalData(int timeout, TimeUnit timeoutUnit) throws InterruptedException {
        UnifiedPinToken cachedToken = loadLocalToken();
        if (cachedToken == null) {
            cachedToken = tokenCache.getToken();
            if (cachedToken == null) {
                tokenCache.isRunning();
                cachedToken = tokenCache.waitForToken(2, timeoutUnit);
            }
            if (cachedToken != null) {
                // A token that already carries a box has it replaced by the one in key storage.
                if (cachedToken.hasPzleBox()) {
                    cachedToken.setPzleBox(keyManager.getStorage().getPzleBox());
                }
            } else if (keyManager.isEp1Valid()) {
                cachedToken = tokenCache.getLatestToken();
                StringBuilder sb = new StringBuilder();
                sb.append("getLocalData(): data not null: ");
                sb.append(cachedToken != null);
                sb.toString();
            }
        } else {
            tokenCache.setToken(cachedToken);
        }
        Bundle bundle = null;
        if (cachedToken != null) {
            // Stamps this app's package name and label into the metadata before serializing, so
            // peers see which app supplied the data.
            if (!(cachedToken.getAuthMetaData() == null)) {
                cachedToken.getAuthMetaData().sourcePackage = context.getPackageName();
                cachedToken.getAuthMetaData().appName = SDKLoginSettingsHelper.getAppLabel(context);
            }
            bundle = TokenUtil.toBundle(cachedToken);
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append("getLocalData(): return data: ");
        sb2.append(bundle != null);
        sb2.toString();
        return bundle;
    }

    @Override
    public boolean saveMergedData(Bundle bundle) {
        boolean verifPinInChecked = true;
        // A raw master key without its wrapped forms: add them before the token is read
        if (!bundle.containsKey("ep1_wrapped_mk") && bundle.containsKey("ep1_mk")) {
            keyManager.getStorage().setEncrypted(true);
            // Both wrapped forms are taken from storage at version 2: the ep1 field gets the
            // wrapped master key and the ep2 field gets the ep salt.
            bundle.putString("ep1_wrapped_mk", keyManager.getStorage().getWrappedMk(2));
            bundle.putString("ep2_wrapped_mk", keyManager.getStorage().getEpSalt(2));
            if (keyManager.getStorage().isEncryptionVersion(2)) {
                bundle.putString("tk_ver", String.valueOf(3));
            }
            // Because the wrapped forms came from this device, unlock below is called with false
            // instead of true.
            verifPinInChecked = false;
        }
        UnifiedPinToken token = TokenUtil.fromBundle(bundle);
        StringBuilder sb = new StringBuilder();
        sb.append("storeData token :");
        sb.append(token != null ? Boolean.valueOf(token.isUsable()) : null);
        sb.toString();
        String tk = "storeData token :" + token;
        TokenUtil.updateLastCredentialTime(token);
        boolean dataStored = false;
        // The context itself, not its application context, must implement ChannelProvider. When
        // the provider is unavailable or the bundle has no token, nothing is stored, false is
        // returned and the session-lock check is skipped.
        if (((ChannelProvider) context).isAvailable() && token != null) {
            if (!token.hasRs1()) {
                // An invalid token is stored without unlocking; a valid one is stored only if it
                // unlocks. dataStored follows the token store's result, not the key manager's.
                if (!token.isValid() || token.unlock(keyManager, verifPinInChecked)) {
                    keyManager.storeToken(token);
                    dataStored = tokenCache.storeToken(token);
                    if (dataStored) {
                        if (token.getAuthMetaData() != null) {
                            UnifiedPinToken cachedToken = tokenCache.getToken();
                            if (cachedToken == null) {
                                cachedToken = token;
                            }
                            // The background init uses the cached token when one exists and falls
                            // back to the merged token.
                            startBackgroundInitIfIdle(cachedToken);
                        }
                    }
                } else {
                    // A valid token that fails to unlock triggers a background rotation with the
                    // escrow password. It is reported as stored although the rotation is still
                    // pending when this returns.
                    if (keyManager.isEp1Valid()) {
                        rotateWithStoredKey(token);
                        dataStored = true;
                    }
                }
            } else {
                // For an rs1 token, only its auth metadata is saved to storage and the token store
                // is stopped; the token itself is not stored.
                if (token.unlock(keyManager, verifPinInChecked)) {
                    if (token.getAuthMetaData() != null) {
                        keyManager.getStorage().setAuthMetaData(token.getAuthMetaData());
                        tokenCache.stop();
                        dataStored = true;
                    }
                }
            }

            String logMessage = "storeData return " + dataStored;
            AuthMetaData authMeta = token.getAuthMetaData();
            // Signals the session-lock destroy event whenever the merged token says the user is
            // not authenticated, whether or not anything was stored.
            if ((authMeta != null) && !authMeta.isUserAuthenticated) {
                SDKContextHolder.getInstance().shouldDestroy(DestroyPolicy.Event.SESSION_LOCK);
            }
        }

        return dataStored;
    }

    @Override
    public synchronized TaskFuture<Boolean> escrowPasscodeOverride(EscrowRequestParams escrowParams, final byte[] passphrase, @NonNull AuthMetaData authMetaData, boolean escrowOnly) {
        String logMessage = "init with passphrase called force " + escrowOnly;
        TaskFuture<Boolean> future = TaskQueueManager.getInstance().submitCallable(CHANNEL_NAME, new InitFromEscrowTask(context, escrowParams, passphrase, authMetaData, escrowOnly));
        if (future != null) {
            future.addListener(new TaskCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean success) {
                    String logMessage = "IFutureCallback onSuccess " + success;
                    notifyRotationValidated(success, passphrase);
                }

                @Override
                public void onFailure(Exception ex) {
                    String logMessage = "IFutureCallback failure " + ex;
                    notifyInitResponse(Boolean.FALSE);
                }

            });
        }
        return future;
    }

    @Override
    public void onChannelConnected(final ComponentName provider, P2PChannel channel, Bundle data, int requestHc) {
        if (provider != null) {
            UnifiedPinToken token = TokenUtil.fromBundle(data);
            String logMessage = "onDataResponse " + (token != null && token.isUsable());
            fireTokenResponse(provider, TokenUtil.fromBundle(data));
        }
    }

    @Override
    public void pushLocalData() {
        // Pushes only when the context is a ChannelProvider that reports itself available.
        if (context != null && ((context instanceof ChannelProvider) && ((ChannelProvider) context).isAvailable())) {
            super.pushLocalData();
        }
    }


    @Override
    public void addListener(final Listener listener) {
        synchronized (tokenListeners) {
            tokenListeners.put(listener, null);
        }
    }

    @Override
    public boolean requiresSdkInit() {
        return false;
    }

    @Override
    public Bundle getData(int timeout, TimeUnit timeoutUnit, int minResponses) throws InterruptedException {
        return TokenUtil.toBundle(pollToken(timeout, timeoutUnit, minResponses));
    }

    @Override
    public void pushData(ComponentName only, ComponentName excluded) {
        // Same availability guard as pushLocalData.
        if (context != null && (context instanceof ChannelProvider) && ((ChannelProvider) context).isAvailable()) {
            super.pushData(only, excluded);
        }
    }
}
