/*
 * Keychain-flavoured SDK context that wraps the base implementation and makes sure the OpenSSL
 * cipher is loaded before any passcode payload is set or checked. setPayload rejects a null
 * passcode, loads OpenSSL, then hands off to the parent. verifyPayload is synchronized. If no
 * crypto store exists yet, it builds a CryptoStore from the passcode and key and adopts it only
 * when that store yields base64 data; otherwise it asks the existing store to unlock. reset runs
 * the parent reset first, then clears the unified pin notification if a crypto provider with data
 * is still present.
 */
package com.lanrilor.keymanagement.keychain;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.lanrilor.crypto.CipherStore;
import com.lanrilor.crypto.CryptoStore;
import com.lanrilor.crypto.openssl.OpenSSLLoadException;
import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.keymanagement.unifiedpin.UnifiedPinNotifications;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextException;
import com.lanrilor.sdk.context.SDKContextImpl;
import com.lanrilor.sdk.context.SDKContextProvider;

public class KeyChainSDKContext extends SDKContextImpl {

    private static final String TAG = "KeyChainSDKContext";
    
    /**
     * Each call returns a new KeyChainSDKContext; no instance is shared between callers.
     */
    public static class KeyChainSDKContextProvider implements SDKContextProvider {

        @Override
        public SDKContext getSdkContext() {
            return new KeyChainSDKContext();
        }
    }
    
    @Override
    public void configure(Context ctx, CipherStore data) throws IllegalArgumentException {
        super.configure(ctx, data);
    }

    @Override
    public void setPayload(Context ctx, byte[] passcodeData) throws SDKContextException, IllegalArgumentException {
        // A null passcode surfaces as a checked SDKContextException before OpenSSL is touched or
        // the parent sees the payload.
        if (passcodeData == null) {
            throw new SDKContextException("passcode is required");
        }

        // OpenSSL must be ready before the parent stores the payload, which is why loading comes
        // first.
        ensureOpenSsl(ctx);
        super.setPayload(ctx, passcodeData);
    }

    private void ensureOpenSsl(Context ctx) {
        // need to initialize open ssl
        if(OpenSslCipher.getInstance() == null) {
            try {
                Context appCtx = ctx.getApplicationContext();
                OpenSslCipher.initialize(appCtx);
            } catch (OpenSSLLoadException e1) {
                throw new RuntimeException("could not load openssl", e1);
            }
        }
    }
    
    @Override
    public void reset() {
        super.reset();

        // clear the unified pin notification if data is present
        clearNotificationIfHasData();
    }

    private void clearNotificationIfHasData() {
        // The null check short-circuits, so hasData is only asked of a provider that exists.
        if(getCryptoProvider() != null && getCryptoProvider().hasData()) {
            UnifiedPinNotifications.clearNotification(getContext());
        }
    }

    /**
     * Allows to verify the data payload for correctness.
     * @return true if payload was set 
     */
    @Override
    public synchronized boolean verifyPayload(@NonNull Context ctx, @NonNull byte[] passcodeData, @NonNull byte[] cipherKey) 
            throws SDKContextException, IllegalArgumentException {

        boolean succeeded = false;
        ensureOpenSsl(ctx);

        CipherStore dataObj = getCryptoProvider();
        if(dataObj == null) {
            // set this up and store it 
            dataObj = new CryptoStore(passcodeData, cipherKey, ctx);
            // An empty base64 result means the new store holds nothing, so the method returns
            // false and the context is left unconfigured.
            if(!TextUtils.isEmpty(dataObj.getBase64Data())) {
                succeeded = true;
                configure(ctx, dataObj);
            }
        }
        else {
            // With a store already configured, the result is simply whether this passcode and key
            // unlock it; nothing is reconfigured.
            succeeded = dataObj.unlockWithKey(passcodeData, cipherKey);
        }
        
        return succeeded;
    }

    @Override
    public void initialize(Context context) throws IllegalArgumentException {
        super.initialize(context);
    }
}
