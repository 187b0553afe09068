package com.lanrilor.sdk.context;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanrilor.sdk.context.state.ActionListener;
import com.lanrilor.sdk.context.state.SDKRunningState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tracks SDK state and running state and delivers changes and actions to listeners on the main
 * thread.
 */
@Keep
public class SDKStateManager {
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts IDLE and NORMAL; updates notify only when the value actually changes.
     */
    private SDKContext.State state = SDKContext.State.IDLE;
    private SDKRunningState runningState = SDKRunningState.NORMAL;

    private final Set<SDKRunningState.RunningStateListener> runningStateListeners = new HashSet<>(2);

    private final Set<ActionListener> actionListeners = new HashSet<>(4);

    private final Set<SDKContext.State.StateListener> sdkStateListeners = new HashSet<>(1);

    private void notifyListeners(final SDKContext.State state) {
        // The formatted text is discarded; this line has no effect.
        String.format("State changing to %s notifying runningStateListeners", state);
        //Temp operating on copy as multiple threads might operate on
        //sdkStateListener causing concurrent modification exception
        final List<SDKContext.State.StateListener> temp = new ArrayList<>(sdkStateListeners);
        for (SDKContext.State.StateListener listener : temp) {
            // Each listener gets its own posted callback, so delivery is asynchronous and may run
            // after later state changes.
            uiHandler.post(()->  {
                listener.onStateChanged(state);
            });
        }
    }

    private void notifyListeners(final SDKRunningState oldState, final SDKRunningState newState) {
        String.format("RunningState, from %s to %s notifying runningStateListeners", oldState, newState);
        //Temp operating on copy as multiple threads might operate on
        //runningStateListeners causing concurrent modification exception
        final List<SDKRunningState.RunningStateListener> temp = new ArrayList<>(runningStateListeners);
        for (SDKRunningState.RunningStateListener listener : temp) {
            uiHandler.post(()->  {
                listener.onStateChanged(oldState, newState);
            });
        }
    }

    /**
     * Returns the current running state of SDK
     */
    public SDKRunningState getSdkRunningState() {
        // The running-state value is guarded by the listener set's lock, matching
        // updateSdkRunningState.
        synchronized (runningStateListeners) {
            return runningState;
        }
    }

    /**
     * Publish an SDK action to all registered listeners
     * @param action SDK action to be published
     */
    public void publishAction(@NonNull final SDKAction action) {
        publishAction(action, null);
    }

    /**
     * Publish an SDK action to all registered listeners
     * @param action SDK action to be published
     */
    public void publishAction(@NonNull final SDKAction action, @Nullable final Map<String, Object> sdkResult) {
        // The copy is taken under the lock, then posting happens outside it so listeners cannot
        // block registration.
        final List<ActionListener> temp;
        synchronized (actionListeners) {
            temp = new ArrayList<>(actionListeners);
        }
        for (ActionListener listener : temp) {
            uiHandler.post(()->  {
                listener.onAction(action, sdkResult);
            });
        }
    }

    /**
     * Register SDK state listener with SDK, once registered,
     * provides all SDK state changes.
     * @param listener with listener
     */
    public void registerListener(SDKContext.State.StateListener listener) {
        synchronized (sdkStateListeners) {
            // Sets ignore duplicates, so registering the same listener twice gives one callback.
            sdkStateListeners.add(listener);
        }
    }

    /**
     * Register SDK running state listener with SDK, once registered,
     * provides all current running changes in the SDK.
     * @param listener with listener
     */
    public void registerListener(SDKRunningState.RunningStateListener listener) {
        synchronized (runningStateListeners) {
            runningStateListeners.add(listener);
        }
    }

    /**
     * Register to listen to SDK action published.
     * @param listener
     */
    public void registerListener(ActionListener listener) {
        synchronized (actionListeners) {
            actionListeners.add(listener);
        }
    }

    /**
     * Unregister a listener, so that no further updates are received on stage change
     * @param listener to be unregistered
     */
    public synchronized void unRegisterListener(SDKContext.State.StateListener listener) {
        synchronized (sdkStateListeners) {
            sdkStateListeners.remove(listener);
        }
    }

    /**
     * Unregister a listener, so that no further updates are received on stage change
     * @param listener to be unregistered
     */
    public void unRegisterListener(SDKRunningState.RunningStateListener listener) {
        synchronized (runningStateListeners) {
            runningStateListeners.remove(listener);
        }
    }

    /**
     * Unregister a listener, so that no further updates are received on stage change
     * @param listener to be unregistered
     */
    public void unRegisterListener(ActionListener listener) {
        synchronized (actionListeners) {
            actionListeners.remove(listener);
        }
    }

    /**
     * Update sdk running state
     * @param newState the new {@link SDKRunningState}
     */
    public void updateSdkRunningState(final SDKRunningState newState) {
        synchronized (runningStateListeners) {
            final SDKRunningState oldState = runningState;
            runningState = newState;
            // Setting the same state again sends no notification.
            if (oldState != newState) {
                notifyListeners(oldState, newState);
            }
        }
    }

    /**
     * Update sdk state
     * @param newState the new {@link SDKContext.State}
     */
    void updateSdkState(final SDKContext.State newState) {
        // Package-private so only the context package can change the major state.
        synchronized (sdkStateListeners) {
            final SDKContext.State oldState = state;
            state = newState;
            if (oldState != state) {
                notifyListeners(state);
            }
        }
    }
}
