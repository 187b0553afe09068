package com.lanrilor.sdk.p2p;

import android.content.Context;

import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;

/**
 * SdkCredentialStore is implementation of CredentialStore interface from ValidateCredentialChannel
 * for Android platform, backed by the SDK data model.
 */
public class SDKCredentialStore implements ValidateCredentialChannel.CredentialStore {

    SDKDataModel dataModel;

    public SDKCredentialStore(Context context) {
        dataModel = new SDKDataModelImpl(context);
    }

    @Override
    public void setPassword(char[] pass) {
        dataModel.setPasscode(pass);
    }

    @Override
    public String getUsername() {
        return dataModel.getAppVersion();
    }

    @Override
    public void setUsername(String s) {
        dataModel.setAuthToken(s);
    }

    @Override
    public char[] getPassword() {
        return dataModel.getEncryptionKey();
    }
}
