/*
 * Runs one step of a handler chain that rotates or recovers the SDK's passcode-protected key.
 * `handle` stores the model and then picks one path: skip and pass the model on, start a passcode
 * escrow, start a passcode change for key recovery, or pass the model on unchanged. Before each
 * asynchronous pin-controller call it registers itself as a listener, and it unregisters in
 * `onKeyEscrowed`, `onKeyRetrieved` or on escrow failure. The callbacks read the model field, so
 * `handle` must run first. Errors go to the result callback, and success continues through
 * `proceed`.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.ComponentName;
import android.content.Context;

import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowRequestParams;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.MasterKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;

public class EscrowRotationHandler extends ContextAwareHandler implements UnifiedPinController.Listener {

    /**
     * When true, `handle` starts an escrow even if the idle, first-time-initialized check fails.
     */
    private boolean forced;
    private SdkContextOperations.ResultCallback callback;
    /**
     * Set by `handle` and read later by the asynchronous callbacks, so it is null until `handle`
     * has run.
     */
    private SDKDataModel model;
    /**
     * Supplies the encrypted password for both escrow and passcode change, and the hashed password
     * used to decrypt auth metadata.
     */
    private SdkContextOperations.ConsoleConfig keySource;

    public EscrowRotationHandler(Context context, SdkContextOperations.ResultCallback resultCallback, SdkContextOperations.ConsoleConfig requestSource, boolean isForced){
        this.context = context;
        this.callback = resultCallback;
        this.keySource = requestSource;
        this.forced = isForced;
    }

    @Override
    public void onKeyEscrowed(boolean escrowRequired, byte[] nekRemote){
        ((UnifiedPinComponent)context).getPinController().removeListener(this);
        // The listener is removed before anything else so later controller events no longer reach
        // this handler. The model is marked authenticated and committed only when escrow was
        // required, and it is passed on in both cases.
        if(escrowRequired){
            model.setAuthenticated(true,true);
            model.commit();
        }
        proceed(model);
    }

    private EscrowRequestParams buildEscrowRequest(){
        EscrowRequestParams requestParams = new EscrowRequestParams();
        requestParams.setHmac(model.getHmacToken());
        requestParams.setConsoleVersion(model.getConsoleVersion());
        requestParams.setEnrollmentId(model.getUserId());
        requestParams.setServerUrl(model.getServerUrl());
        // The user agent is always sent empty; only the HMAC, console version, enrollment id and
        // server URL come from the model.
        requestParams.setUserAgent("");
        return requestParams;
    }

    private boolean isIdleNeedingKey(){
        // True only when the shared SDK context is IDLE and the model is first-time initialized.
        return SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE && model.isFirstTimeInitialized();
    }

    private void startEscrow(){
        UnifiedPinController pinManager = ((UnifiedPinComponent)context).getPinController();
        // The listener is added before the escrow call so that a successful result reaches
        // `onKeyEscrowed`. A failure goes through the failure listener to `handleEscrowError`
        // instead.
        pinManager.addListener(this);
        TokenKeyManager keyManager = ((UnifiedPinComponent)context).getKeyManager();
        pinManager.escrowPasscode(buildEscrowRequest(), keySource.getSettings().getEncryptedPassword(), keyManager.getStorage().getAuthMetaData())
                .addFailureListener(ex -> handleEscrowError(ex));

    }

    /**
     * @return true if no decryption key is available yet and it should be requested from the back-end
     */
    private boolean needsKeyRecovery(){
        TokenKeyManager keyManager = ((UnifiedPinComponent)context).getKeyManager();
        // If the decryption key has been retrieved, can exit early
        if(keyManager.isUnlocked()) {
            return false;
        }
        // An unlocked key manager or a first-time-initialized model needs no recovery. Otherwise
        // recovery is needed only when the auth type equals 2.
        if(model.isFirstTimeInitialized()){
            return false;
        }
        return model.getAuthType() == 2;
    }

    private void handleEscrowError(Exception e){
        // The listener is removed on any failure. A decryption failure is reported as an unknown
        // format; any other error is reported as a rotation failure.
        ((UnifiedPinComponent)context).getPinController().removeListener(this);
        // The exception is wrapped by `escrowError` with the rotation-failure status, and the
        // chain does not continue.
        callback.onError(escrowError(e, SDKStatusCode.SDK_INIT_ROTATION_FAILURE));
    }

    @Override
    public void handle(SDKDataModel model){
        this.model = model;
        logStart(model);
        // The skip check wins over `forced`, and escrow wins over key recovery.
        if(shouldSkipSetup(model)){
            proceed(model);
            return;
        }
        if(isIdleNeedingKey() || forced) {
            startEscrow();
        }else if (needsKeyRecovery())  {
            UnifiedPinController pinManager = ((UnifiedPinComponent)context).getPinController();
            pinManager.addListener(this);
            // Changes the passcode from the escrow password to the console's encrypted password.
            // The result arrives through the listener callbacks.
            pinManager.changePasscode(MasterKeyManager.getEscrowPassword(context),keySource.getSettings().getEncryptedPassword(),model.decryptAuthMetaData(keySource.getSettings().getHashedPassword(),2));
        } else {
            proceed(model);
        }
    }

    @Override
    public void proceed(SDKDataModel model){
        super.proceed(model);
    }

    @Override
    public void onStatusChanged(boolean enabled){

    }

    @Override
    public void onKeyRetrieved(boolean success, byte[] token){
        ((UnifiedPinComponent)context).getPinController().removeListener(this);
        // On failure the chain stops and only the rotation-failure error is reported.
        if(success){
            proceed(model);
        }else {
            callback.onError(new LanriLorSDKException(SDKStatusCode.SDK_INIT_ROTATION_FAILURE));
        }
    }

    @Override
    public void onTokenReplaced(UnifiedPinController controller, UnifiedPinToken oldToken, UnifiedPinToken newToken){

    }

    @Override
    public void onComponentChanged(ComponentName app, UnifiedPinController controller, UnifiedPinToken token){

    }
}
