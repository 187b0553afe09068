package com.lanrilor.sdk.p2p;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Looks up channels by id. P2PService expects the application object to implement this interface.
 */
public interface ChannelProvider {
    @Nullable P2PChannel getChannel(@NonNull String channelId);

    /**
     * Called before dispatching to a channel whose requiresSdkInit is true.
     */
    void initSdk(String channelId);

    void registerChannel(@NonNull String channelId, P2PChannel channel);

    boolean isAvailable();

    void unregisterChannel(@NonNull String channelId);

    /** Whether the device runs in shared-device (check-in/check-out) mode; providers that know it say so. */
    default boolean isSharedDevice() {
        return false;
    }
}
