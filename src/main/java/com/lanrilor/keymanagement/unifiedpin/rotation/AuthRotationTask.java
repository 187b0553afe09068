/*
 * Rotates unified-PIN key material from a wrapped key and authentication metadata; call only
 * delegates to RotationTask.call, which drives rotate. rotate decides whether escrow is needed and
 * loads the passcode into an idle SDK context. It then builds the token bundle one of two ways
 * depending on whether EP1 is valid, stores and caches the token, and when escrow is needed copies
 * console settings into the config and replaces the escrow key.
 */
package com.lanrilor.keymanagement.unifiedpin.rotation;

import org.koin.java.KoinJavaComponent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinConfig;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.WrappedKeyMaterial;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;

import java.util.concurrent.Callable;

/**
 * Rotation of keys using a wrapped key and authentication metadata
 */
public class AuthRotationTask extends RotationTask implements Callable<Boolean> {

    private static final String TAG = "g";

    private final byte[] wrappedKey;
    private final AuthMetaData authMetaData;
    private final SDKDataModel sdkDataModel = KoinJavaComponent.get(SDKDataModel.class);

    public AuthRotationTask(Context context, byte[] passcode, byte[] wrappedKey, AuthMetaData authMetaData) {
        super(context, passcode);
        this.wrappedKey = wrappedKey;
        this.authMetaData = authMetaData;
    }

    @Override
    public Boolean call() throws Exception {
        final String logMessage = "SITH " + TAG + " rotation called ";
        return super.call();
    }

    @Override
    boolean rotate(byte[] passcode, SDKContext sdkContext, EscrowKeyManager escrowKeyManager, UnifiedPinConfig unifiedPinConfig, TokenKeyManager keyManager, TokenManager tokenManager) {
        // The non-short-circuit & evaluates isEscrowAllowed even when the passcode is already
        // escrowed; the result is true only when it is not yet escrowed and escrow is allowed.
        boolean isEscrowRequired = !escrowKeyManager.isPasscodeEscrowed() & escrowKeyManager.isEscrowAllowed();
        boolean isEp1Validated = keyManager.isEp1Valid();
        final String logMessage = "SITH isEscrowRequired " + isEscrowRequired + " isEP1Valid " + isEp1Validated;
        // A context in any other state keeps its existing payload.
        if (sdkContext.getState() == SDKContext.State.IDLE) {
            sdkContext.setPayload(sdkContext.getContext(), passcode);
        }
        SharedPreferences prefs = sdkContext.getConsolePreferences();
        // Returns before beginTransaction, so no transaction is opened when console preferences
        // are missing.
        if (prefs == null) return false;
        keyManager.getStorage().beginTransaction();

        Bundle bundle;
        // A valid EP1 lets generateToken use the passcode; otherwise createTokenBundle builds the
        // bundle without it.
        if (isEp1Validated) {
            bundle = keyManager.generateToken(wrappedKey, passcode, authMetaData, isEscrowRequired);
        } else {
            bundle = keyManager.createTokenBundle(wrappedKey, authMetaData, isEscrowRequired);
        }

        // The bundle must hold a "token_key" sub-bundle. The token is persisted through storeToken
        // and then cached through setToken.
        WrappedKeyMaterial token = new WrappedKeyMaterial(bundle.getBundle("token_key"));
        // The token is stored first and then cached through setToken on the same manager.
        tokenManager.storeToken(token);
        tokenManager.setToken(token);

        // Missing preferences give empty strings and a user id of 0; the bundle's "escrow_key"
        // bytes replace the old escrow key after reset.
        if (isEscrowRequired) {
            unifiedPinConfig.setServerUrl(prefs.getString("host", ""));
            unifiedPinConfig.setUserAgent(prefs.getString("userAgent", ""));
            unifiedPinConfig.setConsoleVersion(prefs.getString("console_version", ""));
            unifiedPinConfig.setHmac(sdkDataModel.getHmacToken());
            unifiedPinConfig.setEnrollmentId(prefs.getLong("userId", 0L));
            escrowKeyManager.reset();
            escrowKeyManager.storeEscrowKey(bundle.getByteArray("escrow_key"));
        }
        return true;
    }
}
