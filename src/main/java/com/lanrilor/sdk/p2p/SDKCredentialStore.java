/*
 * Adapts the SDK data model to the credential store that ValidateCredentialChannel uses, passing
 * every username and password read and write straight through.
 */
package com.lanrilor.sdk.p2p;

import android.content.Context;

import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;

/**
 * SdkCredentialStore is implementation of CredentialStore interface from ValidateCredentialChannel
 * for Android platform, backed by the SDK data model.
 */
public class SDKCredentialStore implements ValidateCredentialChannel.CredentialStore {

    /**
     * Package-private and not final; each store builds its own model from the context it receives.
     */
    SDKDataModel dataModel;

    public SDKCredentialStore(Context context) {
        dataModel = new SDKDataModelImpl(context);
    }

    @Override
    public void setPassword(char[] pass) {
        // The char array reference is handed to the data model unchanged.
        dataModel.setPassword(pass);
    }

    @Override
    public String getUsername() {
        return dataModel.getUsername();
    }

    @Override
    public void setUsername(String username) {
        dataModel.setUsername(username);
    }

    @Override
    public char[] getPassword() {
        // The array comes straight from the data model with no conversion.
        return dataModel.getPassword();
    }
}
