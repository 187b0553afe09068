package com.lanrilor.sdk.p2p;

import androidx.annotation.g0;
import androidx.annotation.h0;

/**
 * Looks up channels by id. P2PService expects the application object to implement this interface.
 */
public interface ChannelProvider {
    @h0 P2PChannel getChannel(@g0 String channelId);

    /**
     * Called before dispatching to a channel whose requiresSdkInit is true.
     */
    void initSdk(String channelId);

    void registerChannel(@g0 String channelId, P2PChannel channel);

    boolean isAvailable();

    void unregisterChannel(@g0 String channelId);
}
