package com.lanrilor.sdk.p2p;

import android.content.Context;
import android.os.Build;

import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenManager;

import java.util.concurrent.TimeUnit;

/**
 * Default Timeout Policy
 *
 * @see P2PTimeoutPolicy
 */
class DefaultP2PTimeoutPolicy implements P2PTimeoutPolicy {
    /**
     * A short timeout used on older platforms when the channel is unknown or needs no SDK init
     */
    private final static int SHORT_TIMEOUT_MS = 500;

    /**
     * The default timeout
     */
    private final static int DEFAULT_TIMEOUT_MS = 3000;


    /**
     * The timeout used when a token is present and not locked
     */
    private final static int LOCKED_TIMEOUT_MS = 7000;

    /**
     * The timeout used when no token is present
     */
    private final static int UNCONNECTED_TIMEOUT_MS = 8000;

    /**
     * A fast timeout
     */
    private final static int FAST_TIMEOUT_MS = 1000;

    /**
     * P2P client's Application registered context
     */
    private final Context context;

    /**
     * A ping timeout
     */
    private final static int PING_TIMEOUT_MS = 1000;

    /**
     * A fast timeout used for the common id, certificate identifier and server details channels
     */
    private final static int CHANNEL_TIMEOUT_MS = 1000;

    /**
     * Whether the timeout policy is enabled
     */
    private boolean enabled = false;

    /**
     * Create a new {@link DefaultP2PTimeoutPolicy}.
     *
     * @param context Android application context
     */
    DefaultP2PTimeoutPolicy(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Resolves the timeout from the unified pin token state.
     *
     * @return timeout
     */
    private int resolveTimeout() {
        if (context instanceof UnifiedPinComponent) {
            //  if unified pin manager, then lets talk with the token and
            //  process about what sort of state we have so we can
            //  present a correct timeout
            final TokenManager tokenManager = ((UnifiedPinComponent) context).getTokenStore();
            if (tokenManager.hasToken()) {
                return !tokenManager.isLocked() ? LOCKED_TIMEOUT_MS : DEFAULT_TIMEOUT_MS;
            } //  We don't have a token yet
            else {
                return !isAwaitingPeers() ? UNCONNECTED_TIMEOUT_MS : UNCONNECTED_TIMEOUT_MS / 2;
            }
        }

        //  if we're not a Unified Pin manager, then the most recent default
        //  timeout will suffice
        return DEFAULT_TIMEOUT_MS;
    }

    @Override
    public TimeUnit getTimeUnit(String channelId) {
        return TimeUnit.MILLISECONDS;
    }

    @Override
    public int getRetryCount(String channelId) {
        return 1;
    }

    @Override
    public void setAwaitingPeers(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isAwaitingPeers() {
        return this.enabled;
    }

    @Override
    public int getTimeout(String channelId) {
        final ChannelProvider provider = (ChannelProvider) context;
        final P2PChannel channel = provider.getChannel(channelId);

        if (channel != null) {
            if (channel instanceof CommonIdChannel) {
                return CHANNEL_TIMEOUT_MS;
            } else if (channel instanceof IACertificateIdentifierChannel) {
                return CHANNEL_TIMEOUT_MS;
            } else if (channel instanceof ServerDetailsChannel) {
                return CHANNEL_TIMEOUT_MS;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return !channel.requiresSdkInit() ? SHORT_TIMEOUT_MS : DEFAULT_TIMEOUT_MS;
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return SHORT_TIMEOUT_MS;
        }

        return resolveTimeout();
    }
}
