/*
 * Brings up the unified-pin state from a passcode, escrows it when needed, and returns whether the
 * token ended up valid. If the key manager reports EP1 invalid, call first creates and stores a
 * fresh token and escrow key. When the SDK context is idle or a refresh is forced, it then
 * decrypts the passcode and loads it as the SDK payload. Unless that step fails, a token rebuilt
 * from storage is saved and an unescrowed passcode is sent for escrow. A payload the crypto
 * provider rejects and a failed escrow both discard and restart the SDK context.
 */
package com.lanrilor.keymanagement.unifiedpin.rotation;

import android.content.Context;
import android.os.Bundle;

import com.lanrilor.crypto.CipherStore;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinConfig;
import com.lanrilor.keymanagement.unifiedpin.escrow.DefaultEscrowKeyManager;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.WrappedKeyMaterial;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ArrayUtils;

import java.util.concurrent.Callable;

public class InitFromEscrowTask implements Callable<Boolean> {

    private static final String TAG = "PBEInit";

    private final byte[] passcode;
    private final AuthMetaData authMetaData;
    private final boolean forceRefresh;
    private final UnifiedPinConfig config;

    private Context context;

    private final UnifiedPinComponent component;
    private final TokenKeyManager keyManager;
    private final EscrowKeyManager escrowManager;

    /**
     * The application context must implement UnifiedPinComponent, otherwise the cast throws; the
     * key, escrow and token handles are resolved once here and reused by call.
     */
    public InitFromEscrowTask(Context context, UnifiedPinConfig config, byte[] passcode,
                              AuthMetaData authMetaData, boolean forceRefresh) {
        this.passcode = passcode;
        this.context = context;
        this.authMetaData = authMetaData;
        this.config = config;
        this.forceRefresh = forceRefresh;
        component = (UnifiedPinComponent) context.getApplicationContext();
        keyManager = component.getKeyManager();
        escrowManager = component.getEscrowManager();
    }

    /**
     * Pairs the key manager's encryption of the held passcode bytes with the stored user id, the
     * wrapped master key and EP salt of slots 1 and 2, the RS1 key and bytes, the auth metadata
     * and the token version.
     */
    private UnifiedPinToken createTokenFromStorage() {
        return new WrappedKeyMaterial(keyManager.encrypt(this.passcode),
                keyManager.getStorage().getUserId(),
                keyManager.getStorage().getWrappedMk(1),
                keyManager.getStorage().getEpSalt(1),
                keyManager.getStorage().getRs1Key(),
                keyManager.getStorage().getRs1Bytes(),
                keyManager.getStorage().getAuthMetaData(),
                keyManager.getStorage().getWrappedMk(2),
                keyManager.getStorage().getEpSalt(2),
                keyManager.getStorage().getTokenVersion());
    }

    @Override
    public Boolean call() throws Exception {
        SDKContext sdkContext = SDKContextHolder.getInstance();
        SDKContext.State sdkState = sdkContext.getState();
        boolean isValidToken = true;
        if(!keyManager.isEp1Valid()) {
            Bundle bundle = keyManager.createTokenBundle(this.passcode, this.authMetaData, this.escrowManager.isEscrowAllowed());
            if(bundle != null) {
                Bundle tokenBundle = bundle.getBundle("token_key");
                byte[] escrowKey = bundle.getByteArray("escrow_key");
                // Both the token sub-bundle and a non-empty escrow key are required; if either is
                // missing nothing is stored and call continues with existing storage.
                if(tokenBundle != null && !ArrayUtils.isEmptyBytes(escrowKey)) {
                    UnifiedPinToken wrappedKeyMaterial = new WrappedKeyMaterial(tokenBundle);
                    escrowManager.storeEscrowKey(escrowKey);
                    component.getTokenStore().storeToken(wrappedKeyMaterial);
                    escrowManager.reset();
                }
            }
        }

        // This step runs only with a non-empty passcode while the SDK is idle or forceRefresh is
        // set; when skipped, isValidToken stays true and the token is still rebuilt from storage.
        if(!ArrayUtils.isEmptyBytes(this.passcode) && (sdkState == SDKContext.State.IDLE || this.forceRefresh)) {
            byte[] passcode = keyManager.decrypt(this.passcode);
            if(ArrayUtils.isEmptyBytes(passcode)) {
                isValidToken = false;
            } else {
                sdkContext.setPayload(this.context, passcode);
                CipherStore cryptoLib = sdkContext.getCryptoProvider();
                // A null crypto provider, or one holding no data, is treated as an invalid token:
                // the SDK context instance is discarded and restarted from the application
                // context.
                if(cryptoLib == null || !cryptoLib.hasData()) {
                    SDKContextHolder.resetInstance();
                    SDKContextHolder.getInstance().onAppStart(this.context.getApplicationContext());
                    LanriLorLog.error(TAG, "invalid token for master key manager");
                    isValidToken = false;
                }
            }
        }

        if(isValidToken) {
            UnifiedPinToken token = createTokenFromStorage();
            component.getTokenStore().storeToken(token);
        }

        if(isValidToken && !escrowManager.isPasscodeEscrowed() && this.config != null) {
            if(escrowManager.sendEscrowKey(this.context, this.config) != DefaultEscrowKeyManager.Result.SUCCESS) {
                isValidToken = false;
                LanriLorLog.error(TAG, "unable to escrow ,deinit the sdkContext !!!");
                SDKContextHolder.resetInstance();
                SDKContextHolder.getInstance().onAppStart(this.context.getApplicationContext());
            }
        } else if(isValidToken && !escrowManager.isPasscodeEscrowed() && this.config == null) {
            LanriLorLog.error(TAG, "Need to escrow dataModel was empty");
        }

        return isValidToken;
    }
}
