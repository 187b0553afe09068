/*
 * Implements a SignatureSpi that signs through an external service via SignatureManager and
 * verifies locally with a standard SHA256withRSA Signature. initSign accepts only the package's
 * RSAPrivateKey and opens a new manager for it. Each update feeds its bytes to whichever of the
 * manager and the verifier are set. sign waits up to five minutes for the service's result and
 * then drops the manager, and verify clears the verifier, so each operation needs a new init.
 */
package com.bradaria.credentialext.spi.signature;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bradaria.credentialext.spi.RSAPrivateKey;

import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.concurrent.TimeUnit;

public class KeyStoreSignature extends SignatureSpi {
    /**
     * Weak so that this SPI does not keep the Context alive.
     */
    private final WeakReference<Context> contextRef;
    private final String alias;
    private Signature verifier;
    private SignatureManager manager;

    public KeyStoreSignature(@NonNull Context context, @NonNull String alias) {
        contextRef = new WeakReference<>(context);
        this.alias = alias;
    }

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        if (!(key instanceof RSAPrivateKey)) {
            throw new InvalidKeyException("private key must implement "
                + RSAPrivateKey.class);
        }

        RSAPrivateKey privateKey = (RSAPrivateKey) key;

        // Any manager left by an earlier initSign is released before a new one is created.
        releaseManager();
        // The key's data string is passed as the manager's providerName, and the manager forwards
        // it to the service along with the pipe. connect may throw InvalidKeyException if binding
        // or forwarding fails.
        manager = new SignatureManager(contextRef.get(), alias, privateKey.getKeyData());
        manager.connect();
    }

    /**
     * A manager left by an earlier init is released, so its binding and pipe do not stay open.
     */
    private void releaseManager() {
        if (manager != null) {
            manager.release();
            manager = null;
        }
    }

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        releaseManager();
        try {
            // A fresh verifier is created on each init. With a null key it stays uninitialized,
            // and the standard Signature then throws SignatureException on update or verify.
            verifier = Signature.getInstance("SHA256withRSA");
            if (publicKey != null) {
                verifier.initVerify(publicKey);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeyException("could not create signature for verify", e);
        }
    }

    protected void engineUpdate(byte b) throws SignatureException {
        if (manager != null) {
            manager.writeByte(b);
        }

        if (verifier != null) {
            verifier.update(b);
        }
    }
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        if (manager != null) {
            manager.writeBytes(b,off,len);
        }

        if (verifier != null) {
            verifier.update(b,off,len);
        }
    }
    protected byte[] engineSign() throws SignatureException {
        try {
            // The manager is released and dropped in finally even when the wait times out or the
            // service reports an error; awaitSignature also releases it itself.
            return manager.awaitSignature(5, TimeUnit.MINUTES);
        } finally {
            manager.release();
            manager = null;
        }
    }
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        if (verifier == null) {
            throw new SignatureException("init verify not called");
        }

        try {
            return verifier.verify(sigBytes);
        } finally {
            // Cleared so that a second verify without a new initVerify throws "init verify not
            // called".
            verifier = null;
        }
    }

    /**
     * No parameters are supported: setting any parameter fails, and getting one returns null.
     */
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        throw new InvalidParameterException();
    }

    protected Object engineGetParameter(String param) throws InvalidParameterException {
        return null;
    }
}
