/*
 * Recovers the decryption key from the user's stored encrypted key on a later launch when the auth
 * type is 2, a username exists and the context's key manager is still locked. It registers as a
 * controller listener and calls changePasscode with the escrow password, the encrypted key as
 * bytes and the auth metadata decrypted with that key. onKeyRetrieved then removes the listener
 * and either proceeds or reports SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE to the outer callback. In
 * every other case the handler proceeds at once.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.ComponentName;
import android.text.TextUtils;

import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.MasterKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.login.ManagedAppChain;
import com.lanrilor.util.ByteConverter;

public class UserInputRotationHandler extends SDKBaseHandler implements SdkContextOperations.ResultCallback, UnifiedPinController.Listener {
    private static final String TAG = "UserInputRotationHandler";
    private SdkContextOperations.ResultCallback callback;
    /**
     * Supplies the context, which must be a UnifiedPinComponent whenever the rotation branch runs,
     * because it is cast there without a check.
     */
    private ManagedAppChain.ChainConfig chainConfig;
    private SdkContextOperations.InitParams initParams;
    private SDKDataModel model;


    public UserInputRotationHandler(ManagedAppChain.ChainConfig chainConfig, SdkContextOperations.InitParams initParams, SdkContextOperations.ResultCallback callback){
        this.chainConfig = chainConfig;
        this.callback = callback;
        this.initParams = initParams;
    }

    @Override
    public void onError(LanriLorSDKException e) {
        callback.onError(e);
    }

    @Override
    public void handle(SDKDataModel model) {
        this.model = model;
        logStart(model);
        // Every test must hold; for example, first-time initialisation or an already unlocked key
        // manager skips rotation. The unlocked test comes last, so its cast runs only after the
        // model tests pass.
        if(!model.isFirstTimeInitialized() && model.getAuthType() == 2 && !TextUtils.isEmpty(model.getUsername()) && !((UnifiedPinComponent) chainConfig.getContext()).getKeyManager().isUnlocked()){
            ((UnifiedPinComponent) chainConfig.getContext()).getPinController().addListener(this);
            // The same char array provides both the token bytes and the key for decrypting the
            // auth metadata.
            char[] charTemp = model.getEncryptedKey(2);
            byte[] tokenkey = ByteConverter.charsToBytes(charTemp);
            ((UnifiedPinComponent) chainConfig.getContext()).getPinController().changePasscode(MasterKeyManager.getEscrowPassword(chainConfig.getContext()), tokenkey, model.decryptAuthMetaData(charTemp,2));
        } else {
            proceed(model);
        }
    }

    @Override
    public void onStatusChanged(boolean enabled){

    }

    @Override
    public void onResult(int requestId, Object result) {

    }

    @Override
    public void onKeyRetrieved(boolean success, byte[] token){
        ((UnifiedPinComponent)chainConfig.getContext()).getPinController().removeListener(this);
        if(success){
            proceed(model);
        }else {
            onError(new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE));
        }
    }

    @Override
    public void onKeyEscrowed(boolean success, byte[] nekRemote){

    }

    @Override
    public void onTokenReplaced(UnifiedPinController controller, UnifiedPinToken oldToken, UnifiedPinToken newToken){

    }

    @Override
    public void onComponentChanged(ComponentName app, UnifiedPinController controller, UnifiedPinToken token){

    }
}
