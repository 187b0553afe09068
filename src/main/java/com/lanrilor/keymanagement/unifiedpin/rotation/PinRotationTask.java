/*
 * Rotates unified-PIN key material from an existing token: call refuses unusable tokens and
 * otherwise lets RotationTask.call drive rotate. rotate writes the token through the key manager
 * inside a transaction and caches it, then loads the passcode into an idle SDK context and
 * refreshes the escrow key when needed. Both failure paths clear secrets and return false.
 */
package com.lanrilor.keymanagement.unifiedpin.rotation;

import org.koin.java.KoinJavaComponent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinConfig;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.util.LanriLorLog;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Rotation of keys using a stored token
 */
public class PinRotationTask extends RotationTask implements Callable<Boolean> {

    private static final String TAG = "f";
    private final UnifiedPinToken token;
    private final SDKDataModel sdkDataModel = KoinJavaComponent.get(SDKDataModel.class);

    public PinRotationTask(Context context, byte[] key, UnifiedPinToken token) {
        super(context, key);
        this.token = token;
    }

    @Override
    public Boolean call() throws Exception {
        final String logMessage = "SITH " + TAG + " rotation called ";
        // An unusable token returns false before any storage is touched.
        if (!token.isUsable()) {
            return false;
        }
        return super.call();
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    boolean rotate(byte[] passcode, SDKContext sdkContext, EscrowKeyManager escrowKeyManager, UnifiedPinConfig unifiedPinConfig, TokenKeyManager keyManager, TokenManager tokenManager) {
        // The token is written before the SDK context step; if that step throws, clearSecrets runs
        // and false is returned.
        keyManager.getStorage().beginTransaction();
        keyManager.storeToken(token);
        tokenManager.setToken(token);
        try {
            if (sdkContext.getState() == SDKContext.State.IDLE) {
                sdkContext.setPayload(sdkContext.getContext(), passcode);
            }
        } catch (Exception e) {
            LanriLorLog.error("PBERotate", "exception while initializing sdkContext", e);
            keyManager.getStorage().clearSecrets();
            return false;
        }

        SharedPreferences prefs = sdkContext.getConsolePreferences();
        if (prefs != null) {
            // True only when a passcode is already escrowed and it equals the token's current key.
            // For example, with an escrowed passcode and a different one supplied, it is false, so
            // the escrow key is replaced when escrow is allowed.
            boolean isEscrowRequired = (escrowKeyManager.isPasscodeEscrowed() && Arrays.equals(passcode, keyManager.getCurrentKey(token)));
            final String logMessage = "SITH isEscrowRequired " + isEscrowRequired;
            if (escrowKeyManager.isEscrowAllowed() && !isEscrowRequired) {
                unifiedPinConfig.setServerUrl(prefs.getString("host", ""));
                unifiedPinConfig.setUserAgent(prefs.getString("userAgent", ""));
                unifiedPinConfig.setConsoleVersion(prefs.getString("console_version", ""));
                unifiedPinConfig.setHmac(sdkDataModel.getHmacToken());
                unifiedPinConfig.setEnrollmentId(prefs.getLong("userId", 0L));
                escrowKeyManager.reset();
                escrowKeyManager.storeEscrowKey(keyManager.getEscrowKey(token));
            }
            // Returns true whether or not the escrow key changed.
            return true;
        } else {
            // Without console preferences the written secrets are cleared and the rotation fails.
            keyManager.getStorage().clearSecrets();
            return false;
        }
    }
}
