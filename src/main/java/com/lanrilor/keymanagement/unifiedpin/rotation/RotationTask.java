/*
 * Base for passcode rotation tasks: subclasses supply rotate, and call drives the steps around it.
 * call first validates the held passcode against the SDK context and, if it is valid, runs rotate.
 * When escrow is allowed and the passcode is not yet escrowed, call then sends the escrow request;
 * if escrow still has not happened, it wipes the stored secrets instead of finishing. Otherwise
 * rotateToken saves and broadcasts the token. The RS1 bytes read at construction are written back
 * after each wipe.
 */
package com.lanrilor.keymanagement.unifiedpin.rotation;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanrilor.crypto.CryptoStore;
import com.lanrilor.keymanagement.keychain.KeyChainSDKContext;
import com.lanrilor.keymanagement.unifiedpin.DefaultTokenChangeChannel;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinConfig;
import com.lanrilor.keymanagement.unifiedpin.escrow.DefaultEscrowKeyManager;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowKeyManager;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowRequestParams;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.p2p.ChannelProvider;
import com.lanrilor.sdk.p2p.P2PChannel;
import com.lanrilor.util.LanriLorLog;

abstract class RotationTask {

    private static final String TAG = "PBERotate";

    private final EscrowRequestParams escrowData;
    private final byte[] passcode;
    private final Context context;
    private final byte[] storageKey;

    RotationTask(Context context, byte[] passcode) {
        this.context = context;
        this.passcode = passcode;
        UnifiedPinComponent component = (UnifiedPinComponent) context.getApplicationContext();
        // RS1 bytes are captured before any rotation so they can be restored after clearSecrets
        // wipes storage.
        this.storageKey = component.getKeyManager().getStorage().getRs1Bytes();
        // One params object is handed to rotate and later sent by performEscrow, so whatever
        // rotate sets on it is what gets escrowed.
        escrowData = new EscrowRequestParams();
    }

    private boolean checkAndRotate(SDKContext sdkContext, EscrowKeyManager escrowManager,
                                       TokenKeyManager keyManager, TokenManager tokenManager) {
        boolean result = false;
        SDKContext.State state = SDKContextHolder.getInstance().getState();
        try {
            byte[] passcode = this.passcode;
            if(passcode == null) {
                LanriLorLog.error(TAG, "could not getMasterKeyPasscode");
                return result;
            }
            // A running SDK context checks the passcode through its crypto provider, while an idle
            // one opens a CryptoStore with it and needs non-empty Base64 data; any exception,
            // including one from rotate, is logged and yields false.
            if(state != SDKContext.State.IDLE) {
                if(!sdkContext.getCryptoProvider().verify(passcode)) {
                    LanriLorLog.error(TAG, "invalid token for master key manager");
                    return result;
                }
            } else if (TextUtils.isEmpty(new CryptoStore(context, passcode).getBase64Data())) {
                LanriLorLog.error(TAG, "invalid token for master key manager");
                return result;
            }
            result = rotate(passcode, sdkContext, escrowManager, escrowData, keyManager, tokenManager);
        } catch (Exception exc) {
            LanriLorLog.error(TAG, "exception while initializing sdkContext", exc);
        }
        return result;
    }

    /**
     * Without console preferences no request is sent and FAILURE is returned, which call treats as
     * not escrowed.
     */
    private DefaultEscrowKeyManager.Result performEscrow(SDKContext sdkContext, EscrowKeyManager escrowManager) {
        DefaultEscrowKeyManager.Result result = DefaultEscrowKeyManager.Result.FAILURE;
        SharedPreferences preferences = sdkContext.getConsolePreferences();
        if (preferences != null) {
            result = escrowManager.sendEscrowKey(this.context, escrowData);
        }
        return result;
    }

    /**
     * Returns null when the SDK context is idle; otherwise returns the token manager's current
     * token, even when no key could be derived from it.
     */
    private UnifiedPinToken rotateToken(SDKContext sdkContext, ChannelProvider channelProvider, TokenKeyManager keyManager, TokenManager tokenManager) {
        UnifiedPinToken newToken = tokenManager.getToken();
        if(sdkContext.getState() == SDKContext.State.IDLE) {
            return null;
        }
        byte[] passcode = this.passcode;
        if(passcode != null) {
            P2PChannel p2PChannel = channelProvider.getChannel(DefaultTokenChangeChannel.buildChannelId(this.context));
            byte[] payload = keyManager.getCurrentKey(newToken);
            if(payload != null) {
                if(!passcode.equals(payload)) {
                    sdkContext.verifyPayload(this.context, passcode, payload);
                }
                // With a derived key, the storage transaction is ended, version fields are raised
                // for a version-1 token, the token is saved and then broadcast over the
                // token-change channel if one exists.
                keyManager.getStorage().endTransaction();
                if(newToken.getVersion() == 1) {
                    keyManager.getStorage().setEncryptionVersion(2);
                    keyManager.getStorage().setEpVersion(2);
                    keyManager.getStorage().setVersionCode(1);
                }
                tokenManager.storeToken(newToken);
                if (p2PChannel != null) {
                    p2PChannel.pushLocalData();
                } else {
                    LanriLorLog.error(TAG, "Rotation done not broadcasting change of passcode");
                }

            } else {
                // No key could be derived, so storage is wiped and the token manager restarted,
                // keeping RS1 by writing the captured bytes back.
                keyManager.getStorage().clearSecrets();
                tokenManager.start();
                keyManager.getStorage().setRs1Bytes(this.storageKey);
            }
        }
        return newToken;
    }

    abstract boolean rotate(byte[] passcode, SDKContext sdkContext, EscrowKeyManager escrowManager,
                           UnifiedPinConfig escrowData, TokenKeyManager keyManager, TokenManager tokenManager);

    public Boolean call() throws Exception {
        KeyChainSDKContext sdkContext = (KeyChainSDKContext) SDKContextHolder.getInstance();
        Context context = this.context.getApplicationContext();
        UnifiedPinComponent component = (UnifiedPinComponent) context;
        TokenKeyManager keyManager = component.getKeyManager();
        TokenManager tokenManager = component.getTokenStore();
        EscrowKeyManager escrowManager = component.getEscrowManager();
        boolean validatePassCode = checkAndRotate(sdkContext, escrowManager, keyManager, tokenManager);
        UnifiedPinToken newToken = null;
        if (validatePassCode) {
            boolean isPassCodeEscrowed = escrowManager.isPasscodeEscrowed();
            boolean success = true;
            // Escrow is attempted only when it is allowed and not yet done; when escrow is not
            // allowed, rotation proceeds without it.
            if (!isPassCodeEscrowed & escrowManager.isEscrowAllowed()) {
                if (performEscrow(sdkContext, escrowManager).equals(DefaultEscrowKeyManager.Result.SUCCESS)) {
                    isPassCodeEscrowed = true;
                }
            }
            if (!isPassCodeEscrowed && escrowManager.isEscrowAllowed()) {
                keyManager.getStorage().clearSecrets();
                tokenManager.start();
                keyManager.getStorage().setRs1Bytes(this.storageKey);
                success = false;
            }
            if (success) {
                newToken = rotateToken(sdkContext, (ChannelProvider) context, keyManager, tokenManager);
            }
        }
        // newToken is set only after validation passed, so the result is true exactly when
        // rotateToken returned a token.
        return newToken != null?Boolean.valueOf(validatePassCode):Boolean.valueOf(false);
    }

}
