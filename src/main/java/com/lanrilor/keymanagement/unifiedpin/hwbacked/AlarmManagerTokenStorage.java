/*
 * Keeps one unified-PIN token in two places: a field cache and the extras of a service
 * PendingIntent held by an AlarmManager alarm, so the token lasts as long as that PendingIntent
 * stays registered. storeToken builds the intent, registers it with FLAG_UPDATE_CURRENT, fills the
 * cache, wakes waiting threads and posts listener callbacks to the handler's looper. isRunning
 * looks up the same PendingIntent with FLAG_NO_CREATE and, if it exists, fires it almost at once
 * so the service can hand the token back. waitForToken blocks on this object's monitor until
 * storeToken or isRunning calls notifyAll, or until the timeout ends. The cache, the retrieving
 * flag and the listener map share the instance lock.
 */
package com.lanrilor.keymanagement.unifiedpin.hwbacked;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.lanrilor.keymanagement.UnifiedPinService;
import com.lanrilor.keymanagement.unifiedpin.UnifiedPinTokenChannel;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.util.LanriLorLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Storing the token in the pending intent of a system alarm set with a one year timeout.
 */
public class AlarmManagerTokenStorage implements TokenManager {

    private static final String TAG = "AlarmManagerTokenStorag";
    public static final String ACTION_TOKEN_STORAGE = "com.lanrilor.unifiedpin.intent.action.TOKEN_STORAGE";
    /**
     * Listeners are weak keys with null values, so registering one does not keep it alive and it
     * can drop out without removeListener; guarded by this.
     */
    private final WeakHashMap<Listener, Object> listeners = new WeakHashMap<>();
    private final Context context;
    private final AlarmManager alarmManager;
    /**
     * Runs listener callbacks on the looper passed to the constructor, not on the thread that
     * stored the token.
     */
    private final Handler handler;

    /**
     * Null means nothing has been loaded yet; getToken then falls back to the intent held by the
     * alarm.
     */
    private UnifiedPinToken cachedToken = null;

    /**
     * Set by isRunning when a stored PendingIntent was found and fired, cleared by storeToken;
     * waitForToken only blocks while it is true.
     */
    private boolean retrieving = false;

    /**
     * The context must also implement UnifiedPinComponent, because buildTokenIntent and
     * getLatestToken cast it.
     */
    public AlarmManagerTokenStorage(final Context context, final Looper looper) {
        this.context = context;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.handler = new Handler(looper);
    }

    /**
     * Builds the intent used both to store and to look up the PendingIntent. PendingIntent
     * matching compares action and component but not extras, so the null-token form used for
     * lookups finds the same PendingIntent that storeToken registered with its "data" extra.
     */
    private Intent buildTokenIntent(final UnifiedPinToken token) {
        final Intent intent = new Intent(ACTION_TOKEN_STORAGE)
                .setComponent(UnifiedPinService.getComponentName(context))
                .putExtra("service", ((UnifiedPinComponent) context).getPinController().getServiceComponent(context))
                .putExtra("channel_id", UnifiedPinTokenChannel.buildChannelId(context));

        if (token != null) {
            final Bundle bundle = new Bundle();
            // The value returned by writeToBundle is what is stored under "data", and getToken
            // reads it back from there.
            intent.putExtra("data", toStoredToken(token).writeToBundle(bundle));
        }
        return intent;
    }

    /**
     * Copies the listener keys under the lock, then posts the dispatch, so callbacks run later on
     * the handler's looper; a listener added after the copy misses this change.
     */
    private void notifyListeners(final UnifiedPinToken token) {
        final ArrayList<TokenManager.Listener> listenerList;
        synchronized (this) {
            //Clone the list so we don't hold up the lock
            listenerList = new ArrayList<>(listeners.keySet());
        }
        handler.post(() -> dispatchToListeners(listenerList, token));
    }

    /**
     * Converts the token into the form written to the intent; the sixth constructor argument,
     * which getLatestToken fills from getRs1Bytes, is passed as null here.
     */
    private UnifiedPinToken toStoredToken(final UnifiedPinToken token) {
        return new WrappedKeyMaterial(token.getRs1(), token.userId, token.getWrappedMk(1), token.getEpSalt(1), token.getDkSalt(), null, token.getAuthMetaData(), token.getWrappedMk(2), token.getEpSalt(2) , token.getVersion());
    }

    private void dispatchToListeners(final ArrayList<TokenManager.Listener> listenerList, final UnifiedPinToken token) {
        for (Listener listener : listenerList) {
            listener.onTokenChanged(this, token);
        }
    }

    /**
     * Cancels the alarm and then the PendingIntent itself when one exists, so later FLAG_NO_CREATE
     * lookups return null; the cache keeps its value.
     */
    @Override
    public void refresh() {
        final String logMessage = "clearToken " +
                Thread.currentThread().getName();
        final PendingIntent pending = PendingIntent.getService(context, 0, buildTokenIntent(null), PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            alarmManager.cancel(pending);
            pending.cancel();
        }
    }

    /**
     * Reflects only the in-memory cache; a token that is only in the PendingIntent does not count
     * until getToken loads it.
     */
    @Override
    public boolean isLocked() {
        synchronized (this) {
            return cachedToken != null;
        }
    }

    /**
     * Clears only the cache; the stored PendingIntent remains, so the next getToken reloads from
     * it.
     */
    @Override
    public void start() {
        this.cachedToken = null;
    }

    /**
     * When the PendingIntent exists, schedules it to fire 1 ms from now on the elapsed-realtime
     * clock with a wakeup. Above API 19 and below 23 it uses setExact, from 23
     * setExactAndAllowWhileIdle, and on 19 or lower plain set. Returns whether a retrieval was
     * started.
     */
    @Override
    public boolean isRunning() {
        synchronized (this) {
            PendingIntent pending = PendingIntent.getService(context, 0, buildTokenIntent(null), PendingIntent.FLAG_NO_CREATE);
            retrieving = pending != null ? true : false;
            if (retrieving) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1, pending);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1, pending);
                else
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1, pending);
            } else {
                final String logMessage = "retrieveToken: token not available in storage. notifyAll from thread " +
                        Thread.currentThread().getName();
                // Nothing stored means nothing will arrive, so any thread already in waitForToken
                // is released at once.
                notifyAll();
            }
            return retrieving;
        }
    }

    /**
     * On an empty cache, reads the "data" extra through getStoredIntent and decodes it with
     * TokenUtil; later calls return the cached token without reflection.
     */
    @Override
    public UnifiedPinToken getToken() {
        //Get the token from the stored pending intent if possible
        synchronized (this) {
            if (cachedToken == null) {
                final Intent stored = getStoredIntent();
                if (stored != null) {
                    cachedToken = TokenUtil.fromBundle((Bundle) stored.getParcelableExtra("data"));
                }
            }
            return cachedToken;
        }
    }

    /**
     * Waits only while a retrieval is in progress; wait releases the lock so storeToken can enter
     * and call notifyAll. For 2 seconds it waits 2000 ms, but a timeout that converts to 0 ms
     * waits with no limit. It returns the cache as it is, which can still be null.
     */
    @Override
    public UnifiedPinToken waitForToken(final int timeout, final TimeUnit timeUnit) throws InterruptedException {
        synchronized (this) {
            if (retrieving) {
                final String logMessage = "getToken: retrieval in progress. waiting from thread " +
                        Thread.currentThread().getName();
                //Wait for any requests to finish
                wait(timeUnit.toMillis(timeout));
            }
            return cachedToken;
        }
    }

    @Override
    public void addListener(final TokenManager.Listener listener) {
        synchronized (this) {
            listeners.put(listener, null);
        }
    }

    @Override
    public void removeListener(final TokenManager.Listener listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    /**
     * Replaces the cache only: it neither writes the PendingIntent nor notifies waiting threads or
     * listeners.
     */
    @Override
    public void setToken(@NonNull final UnifiedPinToken token) {
        final String logMessage = "setCachedToken: " +
                (cachedToken != null ? cachedToken.isUsable() : null);
        cachedToken = token;
    }

    /**
     * Accepts only a non-null token whose hasRs1 is false; any other token returns false and
     * changes nothing. On success the cache is set before the waiting threads are woken, so they
     * see the new token.
     */
    @Override
    public boolean storeToken(final UnifiedPinToken token) {
        //Storing the token in a long-lived alarm's pending intent
        synchronized (this) {
            final String logMessage = "storeToken: " + (token != null ? token.isUsable() : null);

            if (token != null && !token.hasRs1()) {
                final Intent intent = buildTokenIntent(token);
                final PendingIntent pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                cachedToken = token;
                // 60*60*24*365*1000 is 31,536,000,000 ms, or 365 days; the L suffix makes the
                // final product a long. ELAPSED_REALTIME does not wake the device.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + (60 * 60 * 24 * 365 * 1000L), pending);
                final String logMessage2 = "storeToken: notifyAll from thread " +
                        Thread.currentThread().getName();
                retrieving = false;
                setToken(token);
                //Notify any waiting requests
                notifyAll();
                notifyListeners(token);
                return true;
            }
            return false;
        }
    }

    /**
     * True when the cache is filled or a matching PendingIntent exists; the PendingIntent's extras
     * are not read or decoded.
     */
    @Override
    public boolean hasToken() {
        synchronized (this) {
            PendingIntent pending = PendingIntent.getService(context, 0, buildTokenIntent(null), PendingIntent.FLAG_NO_CREATE);
            return isLocked() || pending != null;
        }
    }

    /**
     * Builds a token from the key manager's current stored values, including the device key and
     * the RS1 key and bytes, not from the cache.
     */
    @Override
    public UnifiedPinToken getLatestToken() {
        TokenKeyManager keyManager = ((UnifiedPinComponent) context).getKeyManager();
        return new WrappedKeyMaterial(keyManager.getDeviceKey(), keyManager.getStorage().getUserId().longValue(), keyManager.getStorage().getWrappedMk(1),
                keyManager.getStorage().getEpSalt(1), keyManager.getStorage().getRs1Key(), keyManager.getStorage().getRs1Bytes(),
                keyManager.getStorage().getAuthMetaData(), keyManager.getStorage().getWrappedMk(2), keyManager.getStorage().getEpSalt(2),
                keyManager.getStorage().getTokenVersion());
    }

    /**
     * Starts a retrieval through isRunning and waits up to 2 seconds. When the returned token has
     * no RS1, it merges the latest key-manager values with that token's getRs1 under KEY_RS1 and
     * passes the result to storeToken, which applies its own RS1 check.
     */
    @Override
    public void stop() {
        if (hasToken()) {
            try {
                isRunning();
                final UnifiedPinToken token = waitForToken(2, TimeUnit.SECONDS);//wait for 2 seconds before bailing out
                if (token != null && !token.hasRs1()) {
                    final Bundle bundle = new Bundle();
                    getLatestToken().writeToBundle(bundle);
                    bundle.putByteArray(UnifiedPinToken.KEY_RS1, token.getRs1());
                    storeToken(new WrappedKeyMaterial(bundle));
                }
            } catch (InterruptedException e) {
                LanriLorLog.error(TAG, "Unable to get token update");
            }
        }
    }

    /**
     * Calls PendingIntent's non-public getIntent through reflection. When nothing is stored,
     * invoking it on a null PendingIntent throws; that exception, and any other one, is logged and
     * gives null.
     */
    public synchronized Intent getStoredIntent() {
        final PendingIntent pending = PendingIntent.getService(context, 0, buildTokenIntent(null), PendingIntent.FLAG_NO_CREATE);
        try {
            final Method getIntentMethod = PendingIntent.class.getDeclaredMethod("getIntent");
            final Object result = getIntentMethod.invoke(pending);
            return (Intent) result;
        } catch (Exception e) {
            LanriLorLog.warn("Unable to get pending operation from reflection", e);
            return null;
        }
    }
}
