package com.pspdfkit.callbacks;

import android.view.View;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.ListenerSet;
import com.pspdfkit.internal.Preconditions;

/**
 * Dispatch view visibility change events to multiple receivers.
 */
public class ViewVisibilityDispatcher implements ViewVisibilityListener {

    /**
     * Listener set backing the dispatcher; adding and removing go through it, and events fan out
     * by iterating it.
     */
    @NonNull private final ListenerSet<ViewVisibilityListener> listeners = new ListenerSet<>();

    /**
     * Adds a listener to receive view visibility change events.
     */
    public void addListener(@NonNull ViewVisibilityListener listener) {
        // Null listeners are rejected here so dispatch never has to check for them.
        Preconditions.requireArgumentNotNull(listener, "listener");
        listeners.addListener(listener);
    }

    /**
     * Removes all visibility listeners.
     */
    public void clearListeners() {
        listeners.clear();
    }

    /**
     * Removes a previously added visibility listener.
     */
    public void removeListener(@NonNull ViewVisibilityListener listener) {
        Preconditions.requireArgumentNotNull(listener, "listener");
        listeners.removeListener(listener);
    }

    @Override
    public void onHide(@NonNull View view) {
        // Every registered listener receives the event in the set's iteration order; an exception
        // from one stops delivery to the rest.
        for (ViewVisibilityListener listener : listeners) {
            listener.onHide(view);
        }
    }

    @Override
    public void onShow(@NonNull View view) {
        for (ViewVisibilityListener listener : listeners) {
            listener.onShow(view);
        }
    }
}
