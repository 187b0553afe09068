/*
 * Runs one public-key encryption for the service and reports the outcome to the client through its
 * cipher callback. It rebuilds the key from its X.509 encoding and encrypts the descriptor's whole
 * content in a single doFinal. Then, outside the crypto try block, it sends either the bytes or
 * the error text.
 */
package com.bradaria.credentialsframework.service;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.lanrilor.util.IoUtils;
import com.lanrilor.util.LanriLorLog;
import com.bradaria.credentialext.connector.CipherCallback;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;

/**
 * Encrypts everything read from the descriptor with the public key whose encoded bytes the client
 * sent; the key's algorithm is passed as the alias. The result or error goes to the callback, and
 * call returns true only when bytes were produced.
 */
class CipherEncryptCallable implements Callable<Object> {

    private static final String TAG = "CipherEncryptCallable";

    private final byte[] encodedKey;
    private final String algorithm;
    private final ParcelFileDescriptor descriptor;
    private final CipherCallback callback;

    CipherEncryptCallable(byte[] encodedKey, String algorithm, ParcelFileDescriptor descriptor, CipherCallback callback) {
        this.encodedKey = encodedKey;
        this.algorithm = algorithm;
        this.descriptor = descriptor;
        this.callback = callback;
    }

    @Override
    public Boolean call() throws Exception {
        byte[] result = null;
        String error = null;
        // Closing this stream also closes the descriptor, so the finally below releases it on
        // success and on failure alike.
        ParcelFileDescriptor.AutoCloseInputStream input = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
        try {
            // One algorithm string names both the key factory and the cipher, for example RSA for
            // both. If the encoded key does not fit that algorithm, a GeneralSecurityException is
            // thrown and caught below.
            PublicKey publicKey = KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encodedKey));
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            result = cipher.doFinal(IoUtils.readToByteArray(input));
        } catch (GeneralSecurityException | java.io.IOException e) {
            LanriLorLog.error(TAG, "cipher exception", e);
            // String.valueOf keeps error non-null even when the exception has no message; the text
            // is then null, and the failure branch is still taken.
            error = String.valueOf(e.getMessage());
        } finally {
            IoUtils.closeQuietly(input);
        }
        try {
            if (error == null) {
                callback.onResult(result);
            } else {
                callback.onFailure(error);
            }
        } catch (RemoteException e) {
            LanriLorLog.error(TAG, "could not send callback for cipher", e);
        }
        return result != null;
    }
}
