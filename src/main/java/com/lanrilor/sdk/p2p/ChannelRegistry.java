/*
 * Holds P2P channels in a synchronized map keyed by the id they were registered under. It always
 * reports itself available, and its SDK init does nothing.
 */
package com.lanrilor.sdk.p2p;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ChannelRegistry implements ChannelProvider {
    protected final Map<String, P2PChannel> channels = Collections.synchronizedMap(new HashMap<String, P2PChannel>());

    public ChannelRegistry() {
    }

    @Override
    public P2PChannel getChannel(@NonNull String identifier) {
        // Returns null for an id that was never registered or has already been unregistered.
        return channels.get(identifier);
    }

    @Override
    public void initSdk(String channelId) {

    }

    @Override
    public void registerChannel(@NonNull String identifier, P2PChannel channel) {
        // Registering a second channel under the same id replaces the first.
        channels.put(identifier, channel);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void unregisterChannel(@NonNull String identifier) {
        channels.remove(identifier);
    }
}
