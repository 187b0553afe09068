/*
 * Implements the same token-manager contract by delegating to a SessionDataClient named
 * "unified_pin_token". The client's cached data is the local copy, updateData writes the stored
 * copy, requestData starts a fetch and waitForData blocks for its result. Tokens pass in and out
 * as Bundles through TokenUtil, and listener callbacks go through a ListenerRegistry bound to a
 * Handler on the given looper. One instance is created lazily per process.
 */
package com.lanrilor.keymanagement.unifiedpin.hwbacked;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.storage.SessionDataClient;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ArrayUtils;

import java.util.concurrent.TimeUnit;

/**
 * Stores the token through a session data client.
 */
public class SessionTokenStorage implements TokenManager {

    private static final String TAG = "SessionTokenStorage";

    private static final String PREFS_NAME = "unified_pin_token";
    /**
     * Shared instance; the context and looper from the first getInstance call are kept, and
     * arguments to later calls are ignored.
     */
    private static SessionTokenStorage instance;
    private final SessionDataClient storage;
    private final ListenerRegistry listeners;
    /**
     * Must also implement UnifiedPinComponent, because getLatestToken casts it.
     */
    private Context context;

    private SessionTokenStorage(final Context context, final Looper looper) {
        storage = new SessionDataClient(context, PREFS_NAME, looper);
        listeners = new ListenerRegistry(new Handler(looper));
        this.context = context;
    }

    private void notifyListeners(final UnifiedPinToken token) {
        listeners.notifyListeners(token);
    }

    /**
     * Double-checked creation: the class lock is taken only while no instance exists.
     */
    public static SessionTokenStorage getInstance(final Context context, final Looper looper) {
        if (instance == null) {
            synchronized (SessionTokenStorage.class) {
                if (instance == null) {
                    instance = new SessionTokenStorage(context, looper);
                }
            }
        }
        return instance;
    }

    /**
     * Clears the stored data first and then the local cache through start.
     */
    @Override
    public void refresh() {
        storage.updateData(null);
        start();
    }

    /**
     * Looks only at the local cached bundle, not at the stored data.
     */
    @Override
    public boolean isLocked() {
        return storage.getCachedData() != null;
    }

    @Override
    public void start() {
        storage.cacheData(null);
    }

    /**
     * Returns whatever requestData reports; waitForToken is what collects the result.
     */
    @Override
    public boolean isRunning() {
        return storage.requestData();
    }

    @Override
    public UnifiedPinToken getToken() {
        final Bundle bundle = storage.getCachedData();
        return bundle != null ? TokenUtil.fromBundle(bundle) : null;
    }

    /**
     * Gives null when no bundle arrives before the timeout.
     */
    @Override
    public UnifiedPinToken waitForToken(final int timeout, final TimeUnit timeUnit) throws InterruptedException {
        final Bundle bundle = storage.waitForData(timeout, timeUnit);
        return bundle != null ? TokenUtil.fromBundle(bundle) : null;
    }

    @Override
    public void addListener(final Listener listener) {
        listeners.addListener(listener);
    }

    @Override
    public void removeListener(final Listener listener) {
        listeners.removeListener(listener);
    }

    @Override
    public void setToken(final UnifiedPinToken token) {
        final String logMessage = "Setting cached token in session service: " + token;
        // This caches locally only. storeToken is the method that persists and notifies.
        storage.cacheData(TokenUtil.toBundle(token));
    }

    /**
     * Same acceptance rule as AlarmManagerTokenStorage: only a non-null token without RS1 is
     * written, and listeners are notified only in that case.
     */
    @Override
    public boolean storeToken(@Nullable final UnifiedPinToken token) {
        if (token != null && !token.hasRs1()) {
            final String logMessage = "Storing token in Session service: " + token;
            storage.updateData(TokenUtil.toBundle(token));
            notifyListeners(token);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hasToken() {
        return storage.hasData();
    }

    @Override
    public UnifiedPinToken getLatestToken() {
        TokenKeyManager keyManager = ((UnifiedPinComponent) context).getKeyManager();
        return new WrappedKeyMaterial(keyManager.getDeviceKey(), keyManager.getStorage().getUserId().longValue(), keyManager.getStorage().getWrappedMk(1),
                keyManager.getStorage().getEpSalt(1), keyManager.getStorage().getRs1Key(), keyManager.getStorage().getRs1Bytes(),
                keyManager.getStorage().getAuthMetaData(), keyManager.getStorage().getWrappedMk(2), keyManager.getStorage().getEpSalt(2),
                keyManager.getStorage().getTokenVersion());
    }

    /**
     * Waits up to 2 seconds for the stored bundle and reads its KEY_RS1 bytes. When they are not
     * empty, it merges them with the latest key-manager values and passes the result to
     * storeToken.
     */
    @Override
    public void stop() {
        if (hasToken()) {
            try {
                final Bundle oldBundle = storage.waitForData(2, TimeUnit.SECONDS);//wait for 2 seconds before bailing out
                if (oldBundle != null) {
                    final byte[] rs1 = oldBundle.getByteArray(UnifiedPinToken.KEY_RS1);
                    if (!ArrayUtils.isEmptyBytes(rs1)) {
                        final Bundle bundle = new Bundle();
                        getLatestToken().writeToBundle(bundle);
                        bundle.putByteArray(UnifiedPinToken.KEY_RS1, rs1);
                        storeToken(new WrappedKeyMaterial(bundle));
                    }
                }
            } catch (InterruptedException e) {
                LanriLorLog.error(TAG, "Unable to get token update");
            }
        }
    }
}
