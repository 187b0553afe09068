package com.lanrilor.sdk.context.state;

/**
 * Provides different states in which the SDK may be running
 */
public enum SDKRunningState
{
    REFRESH_HMAC,

    USER_LOGIN,

    NORMAL,

    INVALID_SYSTEM_TIME;

    public interface RunningStateListener
    {
        /**
         * Called with the previous and the new state on each change.
         */
        void onStateChanged(SDKRunningState oldState, SDKRunningState newState);
    }
}
