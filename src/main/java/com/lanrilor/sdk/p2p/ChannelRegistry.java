package com.lanrilor.sdk.p2p;

import androidx.annotation.g0;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ChannelRegistry implements ChannelProvider {
    protected final Map<String, P2PChannel> channels = Collections.synchronizedMap(new HashMap<String, P2PChannel>());

    public ChannelRegistry() {
    }

    @Override
    public P2PChannel getChannel(@g0 String identifier) {
        return channels.get(identifier);
    }

    @Override
    public void initSdk(String channelId) {

    }

    @Override
    public void registerChannel(@g0 String identifier, P2PChannel channel) {
        channels.put(identifier, channel);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void unregisterChannel(@g0 String identifier) {
        channels.remove(identifier);
    }
}
