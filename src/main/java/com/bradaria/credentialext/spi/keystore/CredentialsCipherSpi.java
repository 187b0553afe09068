/*
 * Implements a JCA cipher engine by delegating each operation to a CipherManager that talks to the
 * remote service. Each engineInit overload makes the same choice: decrypt mode requires an
 * RSAPrivateKey and passes its key data, encrypt mode passes the key's encoded bytes and
 * algorithm, and any other mode throws. Every update and doFinal that does work runs a full remote
 * round trip, which is startCipher, then writeData, then awaitResult with a five-minute limit. The
 * doFinal methods also fall back to the leftover input from the last write, then close the manager
 * and drop it, so a new engineInit is needed afterwards; updates keep the manager. Block size, IV,
 * output size and parameters report zero, empty or null, and wrap, unwrap, padding and key size
 * always throw.
 */
package com.bradaria.credentialext.spi.keystore;

import android.content.Context;

import com.bradaria.credentialext.d.Logs;
import com.bradaria.credentialext.spi.RSAPrivateKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public abstract class CredentialsCipherSpi extends CipherSpi {
    private static final String logTag = "CredentialsKeyStoreSpi";
    /**
     * Weak, so the cipher does not keep the context alive; engineInit reads it each time it builds
     * a manager.
     */
    private final WeakReference<Context> contextRef;
    private final String keyAlias;
    /**
     * Null before engineInit and after any doFinal that made a remote call; the update and doFinal
     * methods make no remote call without it.
     */
    private CipherManager manager;


    public CredentialsCipherSpi(Context context, String keyAlias) {
        this.contextRef = new WeakReference<>(context);
        this.keyAlias = keyAlias;
    }

    @Override
    protected int engineDoFinal(ByteBuffer input, ByteBuffer output) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        // manager may be null when doFinal runs without engineInit or after an earlier doFinal.
        byte[] outputArr = manager != null ? manager.getOutput() : new byte[0];
        // The buffered result is written first, before any new input is processed; put throws
        // BufferOverflowException if output lacks room.
        output.put(outputArr);
        byte[] inputArr;
        if (input == null) {
            // The leftover is whatever the last writeData stored past its range.
            inputArr = manager != null ? manager.getLeftover() : null;
        } else {
            // Uses the bytes between the buffer's position and limit.
            inputArr = new byte[input.remaining()];
            input.get(inputArr);
        }
        byte[] doFinal = new byte[0];
        // With no input and no leftover, no remote call is made and the manager is kept.
        if (manager != null && inputArr != null && inputArr.length > 0) {
            try {
                manager.startCipher();
                manager.writeData(inputArr, 0, inputArr.length);
                // awaitResult also appends to outputBuffer, but outputArr was read earlier, so
                // this result is not counted twice.
                doFinal = manager.awaitResult(5, TimeUnit.MINUTES);
                output.put(doFinal);
            } catch (InvalidKeyException e) {
                throw new IllegalBlockSizeException("unable to execute " + e.getLocalizedMessage());
            } finally {
                manager.closeStreams();
                manager = null;
            }
        }
        // Counts both parts: a 256-byte buffered result plus a 256-byte new result returns 512.
        return outputArr.length + doFinal.length;
    }

    @Override
    protected int engineGetBlockSize() {
        // 0 is the CipherSpi convention for a cipher that is not a block cipher.
        return 0;
    }

    @Override
    protected byte[] engineGetIV() {
        return new byte[0];
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        throw new InvalidKeyException("Cannot get private key size ");
    }

    @Override
    protected int engineGetOutputSize(int i) {
        // Returns 0 whatever the input length is, so callers cannot size output from it.
        return 0;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {

        if (mode == Cipher.DECRYPT_MODE) {
            if(!(key instanceof RSAPrivateKey)){
                throw new InvalidKeyException("private privateKey must implement " + RSAPrivateKey.class);
            }
            // The key data fills the packageName slot, the data slot is null, and the key name is
            // fixed.
            manager = new CipherManager(contextRef.get(), keyAlias, ((RSAPrivateKey) key).getKeyData(), null, "RSA", mode);//private key used
        }
        else if (mode == Cipher.ENCRYPT_MODE){
            // An empty string fills the packageName slot, the encoded key becomes data, and the
            // key's algorithm becomes the key name.
            manager = new CipherManager(contextRef.get(), keyAlias,"",key.getEncoded(), key.getAlgorithm(), mode);//public key used
        }
        else {
            // Modes such as WRAP_MODE and UNWRAP_MODE end here.
            throw new InvalidKeyException("only valid keys are supported");
        }
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Only this exact string is accepted; mode must not be null because equals is called on
        // it.
        if(!mode.equals("BradaRiaDerivedCredentials")) {
            throw new NoSuchAlgorithmException("BradaRia whitelisted algorithm not used");
        }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        // Every padding name is rejected, including a request for no padding.
        throw new NoSuchPaddingException("Padding not supported");
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        throw new InvalidKeyException("Cannot unwrap private key");
    }

    @Override
    protected int engineUpdate(ByteBuffer input, ByteBuffer output) throws ShortBufferException {
        byte[] doFinal = new byte[0];
        if (manager != null) {
            try {
                // Unlike doFinal, a successful update keeps the manager; awaitResult has already
                // unbound it, and the next startCipher binds again.
                manager.startCipher();

                byte[] inputArr = new byte[input.remaining()];
                input.get(inputArr);
                manager.writeData(inputArr, 0, inputArr.length);

                doFinal = manager.awaitResult(5, TimeUnit.MINUTES);
                output.put(doFinal);
            } catch (InvalidKeyException e) {
                // Remote and connection failures are reported as ShortBufferException carrying the
                // cause's text.
                throw new ShortBufferException("unable to update " + e);
            }
        }
        return doFinal.length;
    }

    @Override
    protected void engineUpdateAAD(byte[] src, int offset, int len) {
        // CipherSpi's default rejects AAD with UnsupportedOperationException.
        super.engineUpdateAAD(src, offset, len);
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        throw new InvalidKeyException("Cannot wrap private key");
    }

    @Override
    protected void engineUpdateAAD(ByteBuffer src) {
        super.engineUpdateAAD(src);
    }

    @Override
    protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (mode == Cipher.DECRYPT_MODE) {
            if(!(key instanceof RSAPrivateKey)){
                throw new InvalidKeyException("private privateKey must implement " + RSAPrivateKey.class);
            }
            manager = new CipherManager(contextRef.get(), keyAlias, ((RSAPrivateKey) key).getKeyData(), null, "RSA", mode);//private key used
        }
        else if (mode == Cipher.ENCRYPT_MODE){
            manager = new CipherManager(contextRef.get(), keyAlias,"",key.getEncoded(), key.getAlgorithm(), mode);//public key used
        }
        else {
            throw new InvalidKeyException("only valid keys are supported");
        }
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int offset, int length) {
        // Returns null if there is no manager. A failed remote call is logged and thrown as
        // ProviderException.
        byte[] returnBytes = null;
        if(manager != null){
            try {
                manager.startCipher();
                manager.writeData(input, offset, length);
                // An IllegalStateException from awaitResult passes through unchanged.
                returnBytes = manager.awaitResult(5, TimeUnit.MINUTES);
            } catch (InvalidKeyException | ShortBufferException e) {
                Logs.error(logTag, "error update " + e.getLocalizedMessage());
                throw new ProviderException("unable to update " + e.getLocalizedMessage(), e);
            }
        }
        return returnBytes;
    }

    @Override
    protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (mode == Cipher.DECRYPT_MODE) {
            if(!(key instanceof RSAPrivateKey)){
                throw new InvalidKeyException("private privateKey must implement " + RSAPrivateKey.class);
            }
            manager = new CipherManager(contextRef.get(), keyAlias, ((RSAPrivateKey) key).getKeyData(), null, "RSA", mode);//private key used
        }
        else if (mode == Cipher.ENCRYPT_MODE){
            manager = new CipherManager(contextRef.get(), keyAlias,"",key.getEncoded(), key.getAlgorithm(), mode);//public key used
        }
        else {
            throw new InvalidKeyException("only valid keys are supported");
        }
    }

    @Override
    protected int engineUpdate(byte[] input,
                               int offset, int length,
                               byte[] output, int outputOffset) throws ShortBufferException {
        byte[] doFinal = new byte[0];
        if (manager != null) {
            try {
                manager.startCipher();
                manager.writeData(input, offset, length);
                doFinal = manager.awaitResult(5, TimeUnit.MINUTES);
                // Copies only this call's result; nothing buffered from earlier calls is added.
                System.arraycopy(doFinal, 0, output, outputOffset, doFinal.length);
            } catch (InvalidKeyException | ShortBufferException e) {
                throw new ShortBufferException("unable to execute " + e.getLocalizedMessage());
            }
        }
        return doFinal.length;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        // Reads the result buffered by the last update before any new input is sent.
        byte[] outputArr = manager != null ? manager.getOutput() : new byte[0];
        // A null or empty input falls back to the leftover, which is then sent in full from offset
        // 0.
        if (input == null || inputLen == 0) {
            input = manager != null ? manager.getLeftover() : null;
            inputOffset = 0;
            inputLen = input != null ? input.length : 0;
        }
        if (manager != null && input != null && inputLen > 0) {
            try {
                manager.startCipher();
                manager.writeData(input, inputOffset, inputLen);
                byte[] doFinal = manager.awaitResult(5, TimeUnit.MINUTES);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The buffered bytes come first: a 16-byte buffered result and a 32-byte final
                // result give a 48-byte array.
                out.write(outputArr);
                out.write(doFinal);
                outputArr = out.toByteArray();
            } catch (ShortBufferException | IOException | InvalidKeyException e) {
                throw new IllegalBlockSizeException("unable to execute " + e.getLocalizedMessage());
            } finally {
                // The manager is closed and dropped even when the remote call fails.
                manager.closeStreams();
                manager = null;
            }
        }
        return outputArr;
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        // Unlike the other doFinal forms, this one does not copy the result buffered by an earlier
        // update into output.
        if (input == null || inputLen == 0) {
            input = manager != null ? manager.getLeftover() : null;
            inputOffset = 0;
            inputLen = input != null ? input.length : 0;
        }

        byte[] doFinal = new byte[0];
        if (manager != null && input != null && inputLen > 0) {
            try {
                manager.startCipher();
                manager.writeData(input, inputOffset, inputLen);
                doFinal = manager.awaitResult(5, TimeUnit.MINUTES);
            } catch (ShortBufferException | InvalidKeyException e) {
                throw new IllegalBlockSizeException("unable to execute " + e.getLocalizedMessage());
            } finally {
                manager.closeStreams();
                manager = null;
            }
            // The room check runs after the manager is dropped: 300 bytes of output with offset
            // 100 leaves room for 200, so a 256-byte result throws here.
            if (output.length - outputOffset < doFinal.length) {
                throw new ShortBufferException("output buffer too small for result");
            }
            System.arraycopy(doFinal, 0, output, outputOffset, doFinal.length);
        }
        // Returns 0 when no remote call was made.
        return doFinal.length;
    }
}
