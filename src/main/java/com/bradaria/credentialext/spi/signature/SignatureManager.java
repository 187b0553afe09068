/*
 * Signs data through a bound security provider service. Data is streamed to the service over a
 * pipe, and the result comes back through a binder callback. connect binds under the alias, waits
 * for the binding, creates a reliable pipe, and forwards the read end with the callback. A
 * background PipeCopier is given the PipedOutputStream that writeByte and writeBytes fill,
 * together with the pipe's write end. awaitSignature closes that stream to end the input, waits on
 * a latch until the callback fires, and then returns the bytes or throws. release closes the
 * streams and unbinds; it runs on failure, at the end of every wait, and from finalize.
 */
package com.bradaria.credentialext.spi.signature;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.bradaria.credentialext.BackgroundExecutor;
import com.bradaria.credentialext.connector.SecurityProviderServiceConnector;
import com.bradaria.credentialext.connector.SignatureCallback;
import com.bradaria.credentialext.d.Logs;
import com.bradaria.credentialext.spi.PipeCopier;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

class SignatureManager {
    private static final String TAG = "SignatureManager";

    private final String alias;
    private final String providerName;
    private final SignatureCallback.Stub callback;
    /**
     * Set on the binder thread to (signature, null) on success or (null, error) on failure, and
     * read only after the latch opens.
     */
    private final AtomicReference<Pair<byte[], String>> response = new AtomicReference<>();
    private SecurityProviderServiceConnector client;
    /**
     * Created in connect before forwardWithCallback, so a callback that arrives immediately finds
     * it. With a count of one, the first result releases the waiter.
     */
    private CountDownLatch latch;
    private OutputStream output;
    private ParcelFileDescriptor pipeFd;

    SignatureManager(@NonNull Context context, @NonNull String alias, @NonNull String providerName) {
        this.alias = alias;
        this.client = new SecurityProviderServiceConnector(context);
        this.providerName = providerName;
        callback = new SignatureCallback.Stub() {
            @Override
            public void onSignatureResult(byte[] result) throws RemoteException {
                response.set(new Pair<>(result, null));
                latch.countDown();
            }

            @Override
            public void onSignatureError(String err) throws RemoteException {
                response.set(new Pair<>(null, err));
                latch.countDown();
            }
        };
    }

    @TargetApi(19)
    private void createPipe() throws IOException {
        // pipe[0], the read end, goes to the service, and pipe[1], the write end, goes to the
        // copier. A reliable pipe lets the reading side tell whether the writer closed normally or
        // with an error.
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createReliablePipe();
        PipedOutputStream copyOut = new PipedOutputStream();

        pipeFd = pipe[0];
        output = copyOut;
        // The copy runs on the shared background executor rather than on the caller's thread.
        BackgroundExecutor.getExecutor().submit(new PipeCopier(copyOut, pipe[1]));
    }

    private void failWith(String err) throws SignatureException {
        failWithCause(err,null);
    }

    private void closePipeFd() {
        if (pipeFd != null) {
            try {
                pipeFd.close();
            } catch (IOException e) {
                Logs.error(TAG, "exception closing signature pipe", e);
            }
            pipeFd = null;
        }
    }

    private void failWithCause(String err, Throwable cause) throws SignatureException {
        // Unbinds before throwing so that a failed update or wait does not leave the service
        // bound. Closing the pipe and output is left to release.
        client.unbind();

        if (cause == null) {
            throw new SignatureException(err);
        } else {
            throw new SignatureException(err,cause);
        }
    }

    /**
     * Called from engineSign, from the finally block of awaitSignature, from a failed connect,
     * from a new init, and from finalize. closePipeFd nulls its descriptor, so repeated calls skip
     * it.
     */
    void release() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                Logs.error(TAG, "exception closing signature output", e);
            }
        }

        closePipeFd();
        client.unbind();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }

    byte[] awaitSignature(int timeout, TimeUnit unit) throws SignatureException {
        try {
            try {
                // Closing the output signals the end of the data so the service can finish and
                // answer. output is nulled even if the close fails.
                output.close();
            } catch (IOException e) {
                failWithCause("could not complete signature check",e);
            } finally {
                output = null;
            }

            // failWith always throws, so execution continues past this point only after the
            // callback has counted the latch down.
            if (!latch.await(timeout,unit)) {
                failWith("timeout while waiting to complete signature check");
            }

            Pair<byte[], String> result = response.get();

            if (result != null) {
                byte[] sig = result.first;
                String err = result.second;

                // A null or empty error string counts as success. For example, (sig, null) returns
                // sig, while (null, "bad key") throws "signature error response: bad key".
                if (TextUtils.isEmpty(err)) {
                    return sig;
                } else {
                    throw new SignatureException("signature error response: " + err);
                }
            } else {
                throw new SignatureException("no signature response");
            }
        } catch (InterruptedException e) {
            failWithCause("interrupted while trying to complete signature check",
                    e);
        } finally {
            release();
        }

        // impossible
        return null;
    }

    void connect() throws InvalidKeyException {
        try {
            // Binding is skipped if the client is already bound. waitForBind still runs, waiting
            // up to 10 seconds, and may throw TimeoutException.
            if (!client.isBound()) {
                client.bind(alias);
            }

            client.waitForBind(10, TimeUnit.SECONDS);
            createPipe();
            latch = new CountDownLatch(1);
            client.forwardWithCallback(providerName, pipeFd, callback);
        } catch (IOException | InterruptedException | TimeoutException | RemoteException e) {
            // Closing the output also ends the background copier.
            release();
            throw new InvalidKeyException("could not connect to security provider", e);
        }
    }

    /**
     * Requires that connect succeeded and that awaitSignature has not yet nulled output. An
     * IOException unbinds the service and is rethrown as SignatureException.
     */
    void writeByte(byte b) throws SignatureException {
        try {
            output.write(b);
        } catch (IOException e) {
            failWithCause("could not update",e);
        }
    }

    void writeBytes(byte[] bytes, int offset, int length) throws SignatureException {
        try {
            output.write(bytes,offset,length);
        } catch (IOException e) {
            failWithCause("could not update",e);
        }
    }
}
