/*
 * Runs one remote cipher operation at a time through its own SecurityProviderServiceConnector.
 * startCipher binds, opens a pipe and sends the request; writeData streams input into the pipe;
 * awaitResult closes the write side and blocks until the callback reports. The callback stores a
 * pair of bytes or error text in response and counts down responseLatch, which awaitResult then
 * reads. The result is appended to outputBuffer for getOutput, and bytes past the written range
 * are kept as leftover. Every cycle ends in closeStreams, which unbinds, so each new cycle must
 * call startCipher before writeData and awaitResult.
 */
package com.bradaria.credentialext.spi.keystore;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradaria.credentialext.BackgroundExecutor;
import com.bradaria.credentialext.connector.CipherCallback;
import com.bradaria.credentialext.connector.SecurityProviderServiceConnector;
import com.bradaria.credentialext.d.Logs;
import com.bradaria.credentialext.spi.PipeCopier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;

public class CipherManager {
    private static final String logTag = "CipherManager";
    /**
     * Each callback method stores a pair, either bytes with a null error or null bytes with the
     * error text, and then releases the latch.
     */
    private final CipherCallback.CipherCallbackStub callback;
    /**
     * Atomic because the callback runs on a binder thread while awaitResult reads on the caller's
     * thread.
     */
    private final AtomicReference<Pair<byte[], String>> response = new AtomicReference<>();
    private final String keyAlias;
    /**
     * Sent as the first remote argument in decrypt mode.
     */
    private final String packageName;
    private SecurityProviderServiceConnector connector;
    private ParcelFileDescriptor readPipe;
    private OutputStream writePipe;
    /**
     * Sent as the key alias argument on both request paths.
     */
    private String keyName;
    private ByteArrayOutputStream outputBuffer;
    private CountDownLatch responseLatch;
    private int mode;//cipher mode passed from engineInit
    /**
     * Sent as the first remote argument in every mode other than decrypt.
     */
    private byte[] data;
    /**
     * Set by writeData to the bytes after the written range, or null when the range reaches the
     * end.
     */
    private byte[] leftover;

    public CipherManager(@NonNull Context context,
                         @NonNull String keyAlias,
                         @NonNull String packageName,
                         @Nullable byte[] data,
                         String keyName,
                         int mode) {
        this.keyAlias = keyAlias;
        // Each manager owns its own connector and therefore its own binding.
        this.connector = new SecurityProviderServiceConnector(context);
        this.packageName = packageName;
        this.keyName = keyName;
        this.mode = mode;
        this.data = data;
        // responseLatch must exist before the remote calls back; startCipher creates it before it
        // sends the request.
        this.callback = new CipherCallback.CipherCallbackStub() {
            @Override
            public void onFinished(byte[] signature) throws RemoteException {
                CipherManager.this.response.set(new Pair<>(signature, null));
                CipherManager.this.responseLatch.countDown();
            }

            @Override
            public void onFailure(String error) throws RemoteException {
                CipherManager.this.response.set(new Pair<>(null, error));
                CipherManager.this.responseLatch.countDown();
            }

            @Override
            public void onResult(byte[] signature) throws RemoteException {
                CipherManager.this.response.set(new Pair<>(signature, null));
                CipherManager.this.responseLatch.countDown();
            }
        };
    }

    private void openPipe() throws IOException {
        // The pair is the read end and the write end; the read end goes to the remote, and the
        // reliable variant reports to the reader whether the writer closed normally.
        final ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createReliablePipe();
        // writeData writes into this local stream, and PipeCopier receives it together with the
        // pipe's write end.
        final PipedOutputStream output = new PipedOutputStream();
        this.readPipe = pipe[0];
        this.writePipe = output;

        // data written to the local stream is copied to the write end of the pipe read by the remote
        BackgroundExecutor.getExecutor().submit(new PipeCopier(output, pipe[1]));
    }

    private void fail(String reason) throws IllegalStateException {
        failWithCause(reason, null);
    }

    private void failWithCause(String reason, Throwable t) throws IllegalStateException {
        // Unbinding first means the binding is released before the exception reaches the caller.
        this.connector.unbind();
        if (t == null) {
            throw new IllegalStateException(reason);
        }

        throw new IllegalStateException(reason, t);
    }

    byte[] awaitResult(final int timeout, final TimeUnit timeUnit) throws IllegalStateException {
        try {
            try {
                // Closes the local stream so no more input can follow; the field is set to null in
                // finally, so closeStreams does not close it again.
                this.writePipe.close();
            } catch (final IOException fatal) {
                failWithCause("could not complete signature check", fatal);
            } finally {
                this.writePipe = null;
            }

            // wait for the response, timeout, or exception
            try {
                // await returns false on timeout; fail unbinds and throws, and the outer finally
                // still runs closeStreams.
                if (!this.responseLatch.await(timeout, timeUnit)) {
                    fail("timeout while waiting to complete signature check");
                }

                final Pair<byte[], String> value = this.response.get();
                if (value == null) {
                    throw new IllegalStateException("no signature response");
                }

                final byte[] signature = value.first;
                if (signature != null) {
                    // An error pair has null bytes, so nothing is buffered and the error check
                    // below throws.
                    this.outputBuffer.write(signature);
                }

                final String error = value.second;
                // isEmpty treats both null and "" as no error.
                if (!TextUtils.isEmpty(error)) {
                    throw new IllegalStateException("signature error response: " + error);
                }
                return signature;
            } catch (InterruptedException | IOException ie) {
                // The IOException comes from outputBuffer.write; failWithCause always throws, so
                // the return below is never reached.
                failWithCause("interrupted while trying to complete signature check", ie);
                return null;
            }
        } finally {
            // Streams are closed and the connector unbound on every exit, so each call to
            // startCipher must bind again.
            this.closeStreams();
        }
    }

    void closeStreams() {

        try {
            if(writePipe != null) {
                this.writePipe.close();
            }
            // Closing a ByteArrayOutputStream has no effect, so getOutput still works afterwards.
            if(outputBuffer != null) {
                this.outputBuffer.close();
            }
            if(readPipe != null) {
                this.readPipe.close();
                this.readPipe = null;
            }
        } catch (IOException e) {
            Logs.error(logTag, "exception closing signature output", e);
        }
        // This can run when already unbound; the connector only logs the IllegalArgumentException
        // that the framework throws then.
        this.connector.unbind();
    }

    byte[] getLeftover() {
        return leftover;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // It is safe to run closeStreams again because each step checks for null and unbind only
        // logs an unknown connection.
        closeStreams();
    }

    byte[] getOutput() {
        // Throws NullPointerException before startCipher has ever run, because outputBuffer is
        // null then.
        return this.outputBuffer.toByteArray();
    }

    void startCipher() throws InvalidKeyException {

        try {
            // isBound is false after the previous cycle's unbind, so each cycle binds again.
            if (!this.connector.isBound()) {
                // keyAlias is passed as the package name; if bind returns false, the failure
                // surfaces as a TimeoutException from waitForBind.
                this.connector.bind(keyAlias);
            }
            // we give the remote 10 seconds to bind
            this.connector.waitForBind(10, TimeUnit.SECONDS);
            // collects the results
            this.outputBuffer = new ByteArrayOutputStream();

            // opens a pipe of content
            this.openPipe();

            // Created before the request is sent, so a fast callback never counts down an old
            // latch.
            this.responseLatch = new CountDownLatch(1);
            // In decrypt mode the packageName string is sent through forwardRequest; in any other
            // mode the data bytes are sent through forwardRequestBytes.
            if (this.mode == Cipher.DECRYPT_MODE) {//decryption path
                this.connector.forwardRequest(this.packageName, this.keyName, this.readPipe, this.callback);
            }
            else {//encryption path
                this.connector.forwardRequestBytes(this.data, this.keyName, this.readPipe, this.callback);
            }
        } catch (IOException | InterruptedException | TimeoutException | RemoteException e) {
            // unbind the connection on any exception
            this.closeStreams();
            // Bind, pipe, timeout and remote failures all reach the caller as InvalidKeyException.
            throw new InvalidKeyException("could not connect to security provider", e);
        }
    }

    void writeData(byte[] data, int offset, int length) throws ShortBufferException {
        try {
            // writePipe is set only by startCipher, which must run first.
            this.writePipe.write(data, offset, length);
            // Saves the bytes after the written range as leftover for a later doFinal. For
            // example, 5 bytes with offset 0 and length 3 give a 2-byte leftover of data[3..4].
            if(offset + length < data.length){
                this.leftover = java.util.Arrays.copyOfRange(data, offset + length, data.length);
            } else {
                this.leftover = null;
            }
        } catch (IOException e) {
            // This unbinds and throws IllegalStateException, not the declared
            // ShortBufferException.
            failWithCause("could not update", e);
        }
    }
}
