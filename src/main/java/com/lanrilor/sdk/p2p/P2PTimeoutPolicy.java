package com.lanrilor.sdk.p2p;

import java.util.concurrent.TimeUnit;

/**
 * Abstraction to allow clients to easily configure the way the P2P Framework behaves.
 */
public interface P2PTimeoutPolicy {

    /**
     * Returns the timeout value should be used by the client during P2P operations.
     *
     * @return timeout value
     */
    int getTimeout(String channelId);

    /**
     * Returns the desired time unit.
     *
     * @return time unit
     */
    TimeUnit getTimeUnit(String channelId);

    /**
     * Sets whether the policy is enabled.
     */
    void setAwaitingPeers(boolean awaitingPeers);

    /**
     * Returns whether the policy is enabled.
     */
    boolean isAwaitingPeers();

    /**
     * Returns number of times retrying desired.
     *
     * @param channelId id of channel proposal
     * @return number represented number of times should retry.
     */
    int getRetryCount(String channelId);
}
