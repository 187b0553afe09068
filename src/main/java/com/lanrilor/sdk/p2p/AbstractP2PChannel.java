package com.lanrilor.sdk.p2p;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.AppInfoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Base {@link P2PChannel} implementation
 */
public abstract class AbstractP2PChannel implements P2PChannel {
    private final static String LOG_TAG = "AbstractP2PChannel";
    private final WeakHashMap<ChannelCallback, Object> listeners = new WeakHashMap<ChannelCallback, Object>();
    protected final Context context;
    protected final Looper looper;
    private final Handler handler;
    public final static int SOURCE_V1 = 1;
    public final static int SOURCE_V2 = 2;


    /**
     * One shared preferences file, "p2pfile", holds the host and group values that several
     * channels build their ids from.
     */
    public static SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences("p2pfile", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Stores the application context to avoid holding an Activity. Listener callbacks are
     * delivered on the given looper.
     */
    public AbstractP2PChannel(Context context, Looper looper) {
        this.context = context.getApplicationContext();
        this.looper = looper;
        handler = new Handler(looper);
    }

    private boolean isOreoOrLater(){
        return AppInfoUtils.getTargetSdkVersion(context.getApplicationContext()) >= Build.VERSION_CODES.O;
    }

    private void dispatchToListeners(ArrayList<ChannelCallback> callbacks,
                                     ComponentName from,
                                     Bundle data, int source) {
        for (ChannelCallback callback : callbacks) {
            callback.onChannelConnected(from, this, data, source);
        }
    }

    /**
     * Orders bundles for P2PDataCollector. It returns -1 when shouldAcceptMerge(rhs, lhs) holds,
     * so the collector replaces its current result only when the new bundle would be accepted over
     * it. It never returns 0.
     */
    private int compareBundles(Bundle lhs, Bundle rhs) {
        return shouldAcceptMerge(rhs, lhs) ? -1 : 1;
    }

    /**
     * Starts a pull on both transports. When a transport has no peers, an empty response is fired
     * for it at once so the collector still counts it and can finish without waiting for the
     * timeout.
     */
    private void syncWithPeers(String[] pkgFilters) {
        if (isOreoOrLater() || P2PUtils.getPullDataActions(context).isEmpty()) {
            LanriLorLog.error("Channel", "No v1");
            //Send an empty v1 response
            fireDataResponse(null, null, SOURCE_V1);

        } else {
            P2PReceiver.sendPullBroadcast(context, getId(),
                    getServiceComponent(context));
        }

        final List<String> p2pActions = P2PUtils.getP2PProviderActions(context);

        // A single provider action is counted as no peers, matching the size minus 1 used by
        // P2PDataCollector; that entry is presumably this app's own.
        if (p2pActions.isEmpty() || p2pActions.size() == 1) {
            LanriLorLog.error("Channel", "No v2");
            fireDataResponse(null, null, SOURCE_V2);
        } else {
            P2PProvider.pullFromPeers(context, this, p2pActions, pkgFilters);
        }
    }


    /**
     * Relays data onto the transport it did not come from: v1 by broadcast, but only below target
     * API 26, and v2 through the provider.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void pushDataTo(int source) {
        if (source == SOURCE_V1 && !isOreoOrLater()) {
            LanriLorLog.error("Channel", "push data to v1 apps ");
            P2PReceiver.sendPushBroadcast(context, getId(),
                    getServiceComponent(context));

        } else if (source == SOURCE_V2) {
            try {
                final Bundle data = fetchLocalData(2, TimeUnit.SECONDS);
                P2PProvider.pushToPeers(context, data, this,
                        P2PUtils.getTargetSdkPackages(context));
            } catch (InterruptedException e) {
                LanriLorLog.error("Channel", "Unable to get local data for push", e);
            }
        }
    }

    /**
     * Listeners are copied under the lock and then called outside it, so a callback can add or
     * remove listeners without a ConcurrentModificationException. Calls from off the channel
     * looper are posted to it.
     */
    public void fireDataResponse(ComponentName from, Bundle data, int source) {
        final ArrayList<ChannelCallback> currentListeners;

        synchronized (listeners) {
            currentListeners = new ArrayList<ChannelCallback>(listeners.keySet());
        }

        final int count = currentListeners.size();

        final String dataRecieved = "fireDataResponse: from=" + from + ", listeners=" + count;

        if (count > 0) {
            if (Looper.myLooper() != looper) {
                handler.post(() -> dispatchToListeners(currentListeners, from, data, source));
            } else {
                for (ChannelCallback callback : currentListeners) {
                    callback.onChannelConnected(from, this, data, source);
                }
            }
        }

    }


    /**
     * Used to prevent unnecessary processing at the point at which the peer data is received and before the channel
     * is given an opportunity to persist the bundle
     * <p>
     * See
     * {@link AbstractP2PChannel#mergeData(ComponentName, Bundle, int)}
     *
     * @param otherData       the peer data
     * @param localSourceData the local data, may be null
     * @return true if the peer data should be used
     */
    protected abstract boolean shouldAcceptMerge(Bundle otherData, Bundle localSourceData);

    /**
     * Called after data is imported, whether or not the imported data is persisted to application storage.
     *
     * @param data the merged data
     */
    protected void onMergedData(Bundle data) {
        // nop
    }

    /**
     * Listeners are held weakly, so a callback with no other strong reference can be collected and
     * stop receiving responses.
     */
    public void addListener(ChannelCallback listener) {
        synchronized (listeners) {
            listeners.put(listener, null);
        }
    }

    public void removeListener(ChannelCallback listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Nested bundles are compared recursively and other values with equals. A null value is equal
     * only when the other bundle also has that key with null. Two null bundles are equal.
     */
    @Override
    public boolean bundlesEqual(Bundle a, Bundle b) {
        if (a == null && b == null) {
            return true;
        } else if (a == null || b == null) {
            return false;
        }

        if (a.size() != b.size()) {
            return false;
        }

        for (String key : a.keySet()) {
            final Object ubv = a.get(key);
            final Object lbv = b.get(key);
            if (ubv instanceof Bundle && lbv instanceof Bundle) {
                if (!bundlesEqual((Bundle) ubv, (Bundle) lbv)) {
                    return false;
                }
                continue;
            }
            if (ubv == null) {
                if (lbv != null || !b.containsKey(key)) {
                    return false;
                }
            } else if (!ubv.equals(lbv)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Merges peer data into the local data set if {@link #shouldAcceptMerge(Bundle, Bundle)} accepts it.
     *
     * @return {@code true} if the peer data was accepted, {@code false} otherwise.
     * @see #saveMergedData(Bundle)
     * @see AbstractP2PChannel#pushLocalData()
     * @see #shouldAcceptMerge(Bundle, Bundle)
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @Override
    public synchronized boolean mergeData(@NonNull ComponentName from, Bundle otherData, int source) {
        if (otherData == null || from == null) {
            return false;
        }

        // A response from this app's own package is passed to listeners only and never saved.
        if (context.getApplicationContext().getPackageName().equals(from.getPackageName())) {
            fireDataResponse(from, otherData, source);
            return false;
        }

        Bundle data = null;

        try {
            // If the fetch is interrupted, data stays null and shouldAcceptMerge is given null for
            // the local data.
            data = fetchLocalData(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LanriLorLog.warn("Channel", "mergeData: interrupted trying to fetch local data", e);
        }

        if (shouldAcceptMerge(otherData, data)) {

            final boolean pushData = saveMergedData(otherData);

            // Pushing happens only when saveMergedData reports a change, which keeps apps from
            // echoing the same data back and forth.
            if (pushData) {
                final int pushSource = source == SOURCE_V2 ? SOURCE_V1 : SOURCE_V2;
                pushDataTo(pushSource);
            }

            onMergedData(otherData);
            fireDataResponse(from, otherData, source);

            return true;
        } else if (bundlesEqual(otherData, data)) {
            fireDataResponse(from, otherData, source);
            return false;
        } else {
            fireDataResponse(from, data, source);
            return false;
        }
    }

    /**
     * Only pushes local data
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @Override
    public void pushLocalData() {
        try {
            final Bundle data = fetchLocalData(2, TimeUnit.SECONDS);
            P2PProvider.pushToPeers(context, data, this, P2PUtils.getP2PProviderActions(context));
        } catch (InterruptedException e) {
            LanriLorLog.error("Channel", "Unable to get local data for push", e);
        }

        // The v2 push always runs; the v1 broadcast is added only below target API 26.
        if (!isOreoOrLater()) {
            P2PReceiver.sendPushBroadcast(context, getId(), getServiceComponent(context));
        }
    }

    /*
     * @param caller - The calling package.
     * @return true, if the calling package is trusted, false otherwise.
     * Use this method in your implementation to validate any pull requests received
     */
    @Override
    public boolean isPackageTrusted(Context context, String caller) {
        return CallerVerifier.isCallerAllowed(caller, context);
    }

    @Override
    public ComponentName getServiceComponent(Context context) {
        return new ComponentName(context.getApplicationContext(), P2PService.class);
    }

    /**
     * Requests data from all peers; responses are delivered to the registered listeners.
     *
     * @see #getDataFromPeers(int, TimeUnit, int, String[])
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @Override
    public void syncAll() {
        syncWithPeers(null);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    @Override
    public Bundle getData(int waitDuration, TimeUnit unit, int maxResults) throws InterruptedException {
        return getDataFromPeers(waitDuration, unit, maxResults, null);
    }

    @Override
    @Deprecated
    public void pushData(ComponentName receiver, ComponentName sender) {
        P2PService.pushData(context, receiver, sender, getId());
    }

    /**
     * @param pkgFilters list of target sdk application package names to sync with, or {@code null}
     * @see #mergeData(ComponentName, Bundle, int)
     */
    @Override
    @RequiresApi(Build.VERSION_CODES.O)
    public Bundle getDataFromPeers(int waitDuration, TimeUnit unit, int maxResults, String[] pkgFilters) throws InterruptedException {

        final P2PDataCollector helper =
                new P2PDataCollector(context, maxResults, (lhs, rhs) -> compareBundles(lhs, rhs));

        addListener(helper);
        // initiate the request
        syncWithPeers(pkgFilters);
        // register the wait
        try {
            return helper.awaitResult(waitDuration, unit);
        } finally {
            removeListener(helper);
        }
    }

    // ignores the package filter and returns the local data
    @Override
    public Bundle fetchLocalDataFiltered(int timeout, TimeUnit unit, String[] packageIdFilter)
            throws InterruptedException {
        return fetchLocalData(timeout, unit);
    }
}
