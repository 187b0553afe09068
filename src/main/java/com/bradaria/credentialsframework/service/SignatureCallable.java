/*
 * Runs one signing request for the service. It takes the private key stored under the alias from
 * the given keystore using the password, and signs the descriptor's whole content. After the input
 * is closed, it reports the signature or an error text through the signature callback.
 */
package com.bradaria.credentialsframework.service;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.lanrilor.util.IoUtils;
import com.lanrilor.util.LanriLorLog;
import com.bradaria.credentialext.connector.SignatureCallback;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.concurrent.Callable;

/**
 * Signs everything read from the descriptor with SHA256withRSA and the private key stored under
 * the alias; the client verifies with the same algorithm. The signature or the error goes to the
 * callback, and call returns true only when a signature was produced.
 */
class SignatureCallable implements Callable<Object> {

    private static final String TAG = "SignatureCallable";

    private final KeyStore keyStore;
    private final String alias;
    private final ParcelFileDescriptor descriptor;
    private final SignatureCallback callback;
    private final char[] password;

    SignatureCallable(KeyStore keyStore, String alias, ParcelFileDescriptor descriptor, SignatureCallback callback, char[] password) {
        this.keyStore = keyStore;
        this.alias = alias;
        this.descriptor = descriptor;
        this.callback = callback;
        this.password = password;
    }

    @Override
    public Boolean call() throws Exception {
        byte[] result = null;
        String error = null;
        ParcelFileDescriptor.AutoCloseInputStream input = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
        try {
            // An entry that is not a private key fails the cast, and a missing alias gives null,
            // which initSign rejects. Either way the catch below handles it, because it also takes
            // RuntimeException.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, password);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(IoUtils.readToByteArray(input));
            result = signature.sign();
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            LanriLorLog.error(TAG, "signature exception", e);
            // String.valueOf turns a null message into the text null, so any caught exception
            // still selects onSignatureError.
            error = String.valueOf(e.getMessage());
        } finally {
            IoUtils.closeQuietly(input);
        }
        try {
            if (error == null) {
                callback.onSignatureResult(result);
            } else {
                callback.onSignatureError(error);
            }
        } catch (RemoteException e) {
            LanriLorLog.error(TAG, "could not send callback for signature", e);
        }
        return result != null;
    }
}
