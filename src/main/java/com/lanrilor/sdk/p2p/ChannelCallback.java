/*
 * Callback through which a newly connected P2P channel, with its extras and flag, reaches a
 * listener.
 */
package com.lanrilor.sdk.p2p;

import android.content.ComponentName;
import android.os.Bundle;

public interface ChannelCallback {

    /**
     * Callback when channel was connected.
     */
    void onChannelConnected(ComponentName syncProvider, P2PChannel channel, Bundle extras, int inFlag);
}
