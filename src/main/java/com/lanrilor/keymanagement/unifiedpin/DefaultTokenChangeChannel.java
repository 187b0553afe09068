/*
 * Shares the unified-PIN token between apps over a peer-to-peer channel and starts a passcode
 * rotation when a merged token needs one. The channel id comes from the stored host and group id,
 * and the local data is the token bundle that the pin controller fetches. An incoming bundle is
 * merged only when it holds a token that differs from the local one. saveMergedData then either
 * keeps the token or sets a persisted rotate flag and re-stores the token through the pin
 * controller, blocking until a listener reports the key or a timeout passes.
 */
package com.lanrilor.keymanagement.unifiedpin;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.lanrilor.keymanagement.unifiedpin.contract.ChangePasscodeIntents;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.MasterKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenUtil;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.p2p.AbstractP2PChannel;
import com.lanrilor.util.LanriLorLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Watches change passcode tokens.
 */
public class DefaultTokenChangeChannel extends AbstractP2PChannel implements ChangePasscodeIntents {

    private static final String TAG = "DefaultTokenChangeChannel";
    public static final String ROTATE_KEY = "unifiedPinRotateKey";
    public static final String CHANNEL_NAME = "DefaultTokenChangeChannel";
    /**
     * Kept as given, not as the application context; the token fetch and the rotation helpers cast
     * it to UnifiedPinComponent.
     */
    private Context context2;
    private final UnifiedPinComponent pinContext;

    public DefaultTokenChangeChannel(Context context2, Looper looper) {
        super(context2, looper);
        this.context2 = context2;
        // The application context must implement UnifiedPinComponent, or construction fails with a
        // ClassCastException.
        pinContext = (UnifiedPinComponent)context2.getApplicationContext();
    }

    public static final String buildChannelId(Context context) {
        String host = getSharedPrefs(context).getString("host", "").toLowerCase();
        // Uri.getHost only finds a host when a scheme is present, so a bare host name gets an
        // https scheme first.
        if (!host.startsWith("http") && !host.startsWith("https"))
            host = "https://" + host;
        String domain = TextUtils.isEmpty(host) ? "" : Uri.parse(host).getHost();
        return domain + getSharedPrefs(context).getString("groupId", "") + "unifiedpin_change_passcode";
    }

    @Override
    public boolean requiresSdkInit() {
        return false;
    }

    /**
     * Any failure from the pin controller is logged and turned into null, so callers see "no local
     * data" instead of an exception.
     */
    private Bundle fetchTokenBundle(int timeout, TimeUnit timeoutUnit) {
        UnifiedPinComponent unifiedPinContext = (UnifiedPinComponent)context2;
        Bundle result = null;
        try {
            result = unifiedPinContext.getPinController().fetchLocalData(timeout, timeoutUnit);
        } catch (Exception e) {
            String message = "error " + e.getMessage();
            LanriLorLog.error(TAG, message, e);
        }
        return result;
    }

    /**
     * The result is true only when the incoming bundle parses to a token and there is either no
     * local token or one that isSameAs reports as different.
     */
    @Override
    protected boolean shouldAcceptMerge(Bundle incomingBundle, Bundle localBundle) {
        // do not accept if local token exists and is the same as the incoming token
        UnifiedPinToken incomingToken = TokenUtil.fromBundle(incomingBundle);
        UnifiedPinToken currentToken = TokenUtil.fromBundle(localBundle);
        String message = "oldToken is " + (currentToken != null);
        if (incomingToken == null) {
            return false;
        } else {
            if (currentToken == null || !currentToken.isSameAs(incomingToken)) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public Bundle getData(int timeout, TimeUnit units, int dataTokenIdentifier) throws InterruptedException {
        return null;
    }

    @Override
    @Nullable
    public Bundle fetchLocalData(int timeout, TimeUnit units) throws InterruptedException {
        return fetchTokenBundle(timeout, units);
    }

    @Override
    public boolean saveMergedData(Bundle data) {
        // A null bundle is rejected without touching the rotate flag.
        if (data == null)
            return false;
        // The return value is true only when a rotation was started. The token is kept as-is when
        // it unlocks with the key manager and either EP1 is valid or it carries rs1.
        UnifiedPinToken token = TokenUtil.fromBundle(data);
        boolean rotate = true;
        // do not rotate if the token unlocks and EP1 is valid or the token has rs1
        if(token.unlock(pinContext.getKeyManager(), true)) {
            if (pinContext.getKeyManager().isEp1Valid() || token.hasRs1()) {
                rotate = false;
            }
        }

        if (rotate) {
            // The credential time is updated and the flag is persisted before the rotation starts,
            // so the pending rotation is recorded even if the rotation never reports back.
            TokenUtil.updateLastCredentialTime(token);
            setRotateFlag(true);
            rotateInBackground(token);
        }
        return rotate;
    }

    /**
     * This runs on the calling thread and can block it for up to 60 seconds. Tokens with rs1 are
     * skipped entirely.
     */
    private void rotateInBackground(UnifiedPinToken token) {
        String message = "rotateInBackgroundWhileAppRunning token " + (token != null ? token.isUsable() : null);
        if(token != null && !token.hasRs1()) {
            // The latch is released by onKeyRetrieved, which storeToken is expected to trigger.
            final CountDownLatch latch = new CountDownLatch(1);
            final UnifiedPinController.Listener listener = new UnifiedPinController.Listener() {
                @Override
                public void onStatusChanged(boolean protectedEp2) {
                }

                @Override
                public void onComponentChanged(ComponentName newService, UnifiedPinController pinService, UnifiedPinToken token) {
                }

                @Override
                public void onKeyRetrieved(boolean success, byte[] key) {
                    ((UnifiedPinComponent)context2).getPinController().removeListener(this);
                    String message = "background onRotationComplete completed " + success;
                    if (success) {
                        // The rotate flag is cleared only on success; a failed result leaves it
                        // set.
                        setRotateFlag(false);
                    }
                    latch.countDown();
                }

                @Override
                public void onKeyEscrowed(boolean success, byte[] key) {

                }

                @Override
                public void onTokenReplaced(UnifiedPinController pinService, UnifiedPinToken token, UnifiedPinToken oldEp2) {
                }
            };
            ((UnifiedPinComponent)context2).getPinController().addListener(listener);
            // The escrow password, when present, is used as the old passcode; otherwise the key
            // manager's backup key for this token is used.
            byte[] oldPasscode = MasterKeyManager.getEscrowPassword(context2);
            if (oldPasscode != null) {
                // if we have a master password, use that
                ((UnifiedPinComponent)context2).getPinController().storeToken(oldPasscode, token);
            } else {
                byte[] oldTokenKey = ((UnifiedPinComponent)context2).getKeyManager().getBackupKey(token);
                message = "Starting background rotation oldPasscode using token from channel oldTokenKey: " + (oldTokenKey != null);
                ((UnifiedPinComponent)context2).getPinController().storeToken(oldTokenKey, token);
            }

            try {
                // On timeout or interrupt the listener is removed here, because onKeyRetrieved
                // never ran to remove it.
                boolean didComplete = latch.await(60, TimeUnit.SECONDS);
                if (!didComplete) {
                    ((UnifiedPinComponent)context2).getPinController().removeListener(listener);
                    LanriLorLog.error("PBERotate", "could not set flag for rotate - timeout");
                }
            } catch (InterruptedException e) {
                ((UnifiedPinComponent)context2).getPinController().removeListener(listener);
                LanriLorLog.error("PBERotate", "could not set flag for rotate",  e);
            }
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void setRotateFlag(boolean flag) {
        String message = "setFlagForRotate " + flag;
        // commit writes synchronously, so the flag is on disk before rotation begins.
        SDKContextHolder.getInstance().getConsolePreferences().edit().putBoolean(ROTATE_KEY, flag).commit();
    }

    @Override
    public String getId() {
        // The id is recomputed on every call, so it follows changes to the stored host or group
        // id.
        return buildChannelId(context2);
    }

    @Override
    public String getName() {
        return TAG;
    }
}
