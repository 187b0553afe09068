/*
 * Binds to a remote security provider service in another package and relays credential calls to it
 * over a binder interface. bind starts the connection, and the ServiceConnection callbacks record
 * the interface and the bound flag through updateBinding, which wakes any thread blocked in
 * waitForBind. All of this state is guarded by this object's monitor, so the forwarding methods,
 * isBound, unbind and waitForBind are serialized with the callbacks. Callers bind, wait for the
 * bind, forward calls, and then unbind, which clears the interface again.
 */
package com.bradaria.credentialext.connector;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.bradaria.credentialext.d.Logs;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SecurityProviderServiceConnector {
    private static final String logTag = "SecurityProviderServiceConnector";
    /**
     * The class name is fixed; bind pairs it with the caller's package name to make an explicit
     * component.
     */
    public static final String serviceClassName = "com.bradaria.credentialsframework.service.SecurityProviderAIDLService";
    private final Context context;
    /**
     * The platform calls these callbacks on the main thread, and each one goes through
     * updateBinding so that waiters are notified under the monitor.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Holding the monitor makes componentName and the interface change together for
            // synchronized readers such as unbind.
            synchronized (SecurityProviderServiceConnector.this) {
                SecurityProviderServiceConnector.this.componentName = componentName;
                // asInterface wraps the raw binder into the typed interface that the forwarding
                // methods call.
                SecurityProviderServiceConnector.this.updateBinding(true, SecurityProviderService.SecurityProviderServiceStub.asInterface(iBinder));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // A disconnect clears the interface and the flag but keeps componentName; the binding
            // itself stays registered until unbind.
            SecurityProviderServiceConnector.this.updateBinding(false, null);
        }
    };
    /**
     * Null until onServiceConnected, and null again after a disconnect or unbind; every forwarding
     * method dereferences it, so waitForBind must return first.
     */
    private SecurityProviderService remoteService;
    /**
     * Set only on connect and never cleared, so after unbind it still names the last connected
     * service; it is used here only for logging.
     */
    public ComponentName componentName;
    private boolean bound;

    public SecurityProviderServiceConnector(Context context) {
        // Binding and unbinding use the application context, which outlives any activity that
        // created the connector.
        this.context = context.getApplicationContext();
    }

    /**
     * notifyAll wakes every waiter; each one rechecks bound in its loop, so an update with false
     * makes it keep waiting.
     */
    private synchronized void updateBinding(boolean bound, SecurityProviderService remoteService) {
        this.bound = bound;
        this.remoteService = remoteService;
        this.notifyAll();
    }

    /**
     * @return true if the bind request was accepted
     */
    public boolean bind(String packageName) {
        final Intent intent = new Intent().setComponent(
                new ComponentName(packageName, serviceClassName));
        // BIND_AUTO_CREATE starts the service if needed; the connection itself arrives later
        // through onServiceConnected.
        return this.context.bindService(intent, this.connection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends a request to the remote service; its input is read from the given descriptor
     * and the result is reported to the callback.
     *
     * @throws RemoteException if call fails unexpectedly
     */
    public synchronized void forwardRequest(@NonNull String algorithm,
                                            @NonNull String keyAlias,
                                            @NonNull ParcelFileDescriptor signature,
                                            @NonNull CipherCallback callback)
            throws RemoteException {
        // The monitor keeps a callback or unbind from clearing remoteService during the call; the
        // result comes back through the callback, not as a return value.
        this.remoteService.encrypt(algorithm, keyAlias, signature, callback);
    }

    public synchronized void forwardRequestBytes(@NonNull byte[] algorithm,
                                            @NonNull String keyAlias,
                                            @NonNull ParcelFileDescriptor signature,
                                            @NonNull CipherCallback callback)
            throws RemoteException {
        // Same pattern, but the first argument goes as raw bytes to the remote decrypt method.
        this.remoteService.decrypt(algorithm, keyAlias, signature, callback);
    }

    /**
     * Each accessor makes one synchronous binder call and returns the remote result as is; its
     * name differs from the remote method it calls.
     */
    public synchronized List<String> getAliases() throws RemoteException {
        return this.remoteService.listAlgorithms();
    }

    public synchronized List<String> getNames() throws RemoteException {
        return this.remoteService.listProviders();
    }

    public synchronized byte[] fetchKey(String alias) throws RemoteException {
        return this.remoteService.getSecret(alias);
    }

    public synchronized List<String> getEntries(String algorithm) throws RemoteException {
        return this.remoteService.listKeyAliases(algorithm);
    }

    public synchronized byte[] fetchBytes(String alias) throws RemoteException {
        return this.remoteService.getCertificate(alias);
    }

    public synchronized List<String> getList(String alias) throws RemoteException {
        return this.remoteService.listCertificates(alias);
    }

    public synchronized boolean isBound() {
        return bound;
    }

    public synchronized void forwardWithCallback(@NonNull String keyAlias,
                                                 @NonNull ParcelFileDescriptor signature,
                                                 @NonNull SignatureCallback callback)
            throws RemoteException {
        // As with the cipher calls, the result is delivered to the callback after the remote reads
        // the descriptor.
        this.remoteService.sign(keyAlias, signature, callback);
    }

    /**
     * The connection is unbound even when not yet connected. The framework throws
     * IllegalArgumentException for a connection it does not know, and that is only logged.
     */
    public synchronized void unbind() {
        // componentName is null here if the service never connected.
        Logs.debug(logTag, "unbind service " + this.componentName);

        try {
            // unbind whether the bind is pending, connected or disconnected
            this.context.unbindService(this.connection);
        } catch (final IllegalArgumentException iae) {
            Logs.warn(logTag, "unbind exception", iae);
        }
        // Resets the flag and the interface and wakes waiters, which keep looping until a later
        // connect or their deadline.
        updateBinding(false, null);
    }

    /**
     * Returns at once if already bound. Otherwise it waits until bound or the deadline passes,
     * which releases this monitor so onServiceConnected can enter.
     */
    public synchronized void waitForBind(final int time, TimeUnit timeUnit)
            throws InterruptedException, TimeoutException {
        if (this.bound) return;
        long start = System.currentTimeMillis();
        // toMillis truncates, so a timeout under one millisecond becomes 0 and is treated as
        // unlimited.
        long ms = timeUnit.toMillis(time);
        // A wait of 0 ms means wait forever, so a zero timeout blocks until bound.
        while (!this.bound) {
            // Time is measured from the first entry, so wakeups do not extend the deadline: with
            // 10 seconds and a wakeup at 4 seconds, the next wait is 6000 ms.
            long remaining = ms - (System.currentTimeMillis() - start);
            // The check comes before the wait because passing a remaining time of 0 to wait would
            // block with no limit.
            if (ms != 0 && remaining <= 0) {
                throw new TimeoutException("timeout waiting for bind");
            }
            this.wait(ms == 0 ? 0 : remaining);
        }
    }
}
