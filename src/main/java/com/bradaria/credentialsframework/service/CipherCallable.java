/*
 * Decrypts the bytes read from a file descriptor with the private key stored under an alias, using
 * a given Cipher transformation, and reports the plaintext or a stack trace to a remote callback.
 * call runs the whole sequence: it reads the key from the keystore with the given password, reads
 * the stream to its end and closes it, then invokes the callback once with either onResult or
 * onFailure. call returns true only when decryption produced a result.
 */
package com.bradaria.credentialsframework.service;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.IoUtils;
import com.bradaria.credentialext.connector.CipherCallback;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.Callable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

class CipherCallable implements Callable<Object> {

    private static final String TAG = "SignatureCallable";

    private final KeyStore keyStore;
    private final String alias;
    /**
     * Ownership passes to this object: decryptStream reads the descriptor to its end and closes
     * it.
     */
    private final ParcelFileDescriptor descriptor;
    private final char[] password ;
    private final CipherCallback callback;
    private final String transformation;

    CipherCallable(KeyStore keyStore, String alias, String transformation, ParcelFileDescriptor descriptor, CipherCallback callback, char[] password) {
        this.keyStore = keyStore;
        this.alias = alias;
        this.descriptor = descriptor;
        this.callback = callback;
        this.password = password;
        this.transformation = transformation;
    }

    /**
     * Bytes returned by update are not kept, so the result is only what doFinal returns. With an
     * RSA transformation, update just buffers the input and doFinal returns the whole plaintext.
     * The stream is closed in the finally block before doFinal, which needs no further input.
     */
    private byte[] decryptStream(ParcelFileDescriptor descriptor, PrivateKey privateKey) throws NoSuchPaddingException, IOException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException {
        byte[] result;
        Cipher cipher;

        final byte[] readBuffer = new byte[1024];
        ParcelFileDescriptor.AutoCloseInputStream fis = null;
        try {
            fis = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
            cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            int count;

            while ((count = fis.read(readBuffer)) != -1) {
                cipher.update(readBuffer, 0, count);
            }
        } finally {
            IoUtils.closeQuietly(fis);
        }
        result = cipher.doFinal();
        return result;
    }

    /**
     * The listed exceptions, including padding, block-size and parameter exceptions, are
     * reported to the callback as a full stack trace.
     */
    private byte[] runCipher(CipherCallback callback) throws NoSuchPaddingException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
        byte[] result = null;
        String errorMessage = null;
        try {
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, password);
            result = decryptStream(descriptor, privateKey);
        } catch (NoSuchAlgorithmException | IOException | InvalidKeyException | UnrecoverableKeyException | KeyStoreException
                | NoSuchPaddingException | InvalidAlgorithmParameterException | BadPaddingException | IllegalBlockSizeException e) {
            LanriLorLog.error(TAG, "cipher exception", e);
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            errorMessage = writer.toString();
        }

        // A null or empty error message selects onResult. A RemoteException from either callback
        // is only logged, so it does not change the returned result.
        try {
            if(TextUtils.isEmpty(errorMessage)) {
                callback.onResult(result);
            }
            else{
                callback.onFailure(errorMessage);
            }

        } catch (RemoteException e) {
            LanriLorLog.error(TAG, "could not send callback for cipher", e);
        }

        return result;
    }

    @Override
    public Boolean call() throws Exception {
        byte[] result;
        result = runCipher(callback);
        return (result != null);
    }
}
