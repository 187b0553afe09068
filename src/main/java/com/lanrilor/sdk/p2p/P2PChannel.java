package com.lanrilor.sdk.p2p;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.concurrent.TimeUnit;

/**
 * A channel to send data across disparate apps
 */
public interface P2PChannel {

    /**
     * Compares two bundles by their contents
     */
    boolean bundlesEqual(Bundle a, Bundle b);

    /**
     * The identifier of the channel
     */
    String getId();

    /**
     * The name of the channel
     */
    String getName();

    /**
     * Requests data from peers and returns the best result received within the timeout.
     */
    @WorkerThread Bundle getData(int timeout, TimeUnit unit, int maxResults) throws InterruptedException;

    /**
     * Instructs the channel to merge the contents of a Bundle with its own data set.
     * It is up to the implementation to determine whether or not to persist the Bundle.
     *
     * @param from the remote calling package
     * @param data the peer data
     * @param source {@link AbstractP2PChannel#SOURCE_V1} or {@link AbstractP2PChannel#SOURCE_V2}
     * @return true if the peer data was accepted
     */
    boolean mergeData(ComponentName from, Bundle data, int source);

    /**
     * Asks the receiver to push its data to the reply address
     * @param receiver
     * @param replyAddr
     */
    @Deprecated
    void pushData(ComponentName receiver, ComponentName replyAddr);

    /**
     * Fetch all data relevant to the implementation of {@link P2PChannel}
     * @param waitDuration - the interval to wait for the value.
     * @param unit - {@link TimeUnit unit} corresponding to the duration
     * @return a bundle representation of the local data
     * @throws InterruptedException if the thread is interrupted while fetching state
     */
    @WorkerThread Bundle fetchLocalData(int waitDuration, TimeUnit unit) throws InterruptedException;

    /**
     * Saves data received from a peer.
     *
     * @see P2PService
     * @param data
     * @return true, if applicable and data are saved, false otherwise.
     */
    boolean saveMergedData(Bundle data);

    /**
     * Instruct the channel implementation to push local data to all other applications.
     */
    void pushLocalData();

    /**
     * Check to see if the calling package is allowed to interact with the current implementation
     */
    boolean isPackageTrusted(Context context, String caller);

    /**
     * Component that peers address v1 intents to.
     */
    @NonNull ComponentName getServiceComponent(@NonNull Context context);

    /**
     * Returns {@code true} if the SDK must be initialized in order for the channel implementation to function.
     */
    boolean requiresSdkInit();

    /**
     * Signals all peer apps to return their local p2p data. In the case of the
     * {@link AbstractP2PChannel abstract channel implementation}, the responses are delivered to registered
     * {@link ChannelCallback} listeners.
     * @see ChannelCallback
     */
    void syncAll();

    /**
     * Like getData, limited to the given SDK app packages, or all of them when the list is null.
     */
    @WorkerThread Bundle getDataFromPeers(int timeout, TimeUnit unit, int maxResults, String[] sdkAppWhiteList)
            throws InterruptedException;


    /**
     * Fetch the local data to share with the given apps
     * @param timeout   the interval to wait for the value.
     * @param unit      {@link TimeUnit unit} corresponding to the duration
     * @param sdkAppWhiteList list of sdk apps
     * @return a bundle representation of the data
     * @throws InterruptedException if the thread is interrupted while fetching state
     */
    @WorkerThread Bundle fetchLocalDataFiltered(int timeout, TimeUnit unit, String[] sdkAppWhiteList)
            throws InterruptedException;
}
