/*
 * Collects peer responses for getDataFromPeers. Registered as a channel listener, it keeps the
 * best bundle seen according to its comparator. It releases awaitResult once enough v1 and v2
 * responses have arrived, or when the timeout passes.
 */
package com.lanrilor.sdk.p2p;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class P2PDataCollector implements ChannelCallback {
    private static final String LOG_TAG = "P2PDataHelper";
    private final Comparator<Bundle> comparator;
    private final AtomicReference<Bundle> result = new AtomicReference<>();
    private final CountDownLatch latch = new CountDownLatch(1);
    private int expectedV1;
    private int expectedV2;
    private int v1Count;
    private int v2Count;
    private Context context;

    public P2PDataCollector(Context context, int maxResults, Comparator<Bundle> comparator) {
        this.comparator = comparator;
        expectedV1 = Math.min(P2PUtils.getPullDataActions(context).size(), maxResults);
        // One less than the provider-action count, matching syncWithPeers, which treats a single
        // action as no v2 peers. Example: 4 actions and maxResults 2 give min(3, 2) = 2, while 0
        // actions give -1, which is met at once.
        expectedV2 = Math.min(P2PUtils.getP2PProviderActions(context).size() - 1, maxResults);
        this.context = context;
    }

    private void checkComplete() {

        // The empty responses that syncWithPeers fires for a missing protocol count here too, so
        // the latch can open without real data.
        if (v1Count >= expectedV1 && v2Count >= expectedV2) {
            P2PTimeoutPolicyProvider.getInstance(context).setAwaitingPeers(false);

            latch.countDown();
        } else {
            P2PTimeoutPolicyProvider.getInstance(context).setAwaitingPeers(true);
        }
    }

    private void countResponse(int source) {
        if (source == AbstractP2PChannel.SOURCE_V1) {
            ++v1Count;
        } else {
            ++v2Count;
        }
    }

    public Bundle awaitResult(int timeout, TimeUnit unit) throws InterruptedException {
        // The await's boolean is not checked, so on timeout the best bundle so far is returned, or
        // null if none arrived.
        latch.await(timeout, unit);
        return result.get();
    }

    @Override
    public synchronized void onChannelConnected(ComponentName from, P2PChannel channel, Bundle data, int source) {
        final String dataReceived = "onDataResponse - from=" + from;
        Bundle currentResult = result.get();
        // A new bundle replaces the current one when the comparator ranks the current one lower;
        // with compareBundles that happens when shouldAcceptMerge accepts the new bundle over the
        // current one.
        if (currentResult == null || comparator.compare(currentResult, data) < 0) {
            result.set(data);
        }
        countResponse(source);
        checkComplete();
    }
}
