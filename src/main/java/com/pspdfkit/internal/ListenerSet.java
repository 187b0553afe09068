package com.pspdfkit.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A set of listeners that may be iterated while listeners are added or removed (each listener is
 * held once, in the order it was added); an optional callback hears of every change.
 */
public final class ListenerSet<T> implements Iterable<T> {

    /** Told after a listener was added or removed, or the set cleared. */
    public interface OnChangeListener<T> {
        void onListenersChanged(@NonNull ListenerSet<T> listeners);
    }

    private final CopyOnWriteArraySet<T> listeners = new CopyOnWriteArraySet<>();
    @Nullable private final OnChangeListener<T> onChangeListener;

    public ListenerSet() {
        this(null);
    }

    public ListenerSet(@Nullable OnChangeListener<T> onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    public void addListener(@NonNull T listener) {
        Preconditions.requireArgumentNotNull(listener, "listener");
        if (listeners.add(listener)) {
            notifyChanged();
        }
    }

    public void removeListener(@NonNull T listener) {
        Preconditions.requireArgumentNotNull(listener, "listener");
        if (listeners.remove(listener)) {
            notifyChanged();
        }
    }

    public void clear() {
        if (!listeners.isEmpty()) {
            listeners.clear();
            notifyChanged();
        }
    }

    public boolean isEmpty() {
        return listeners.isEmpty();
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        return listeners.iterator();
    }

    private void notifyChanged() {
        if (onChangeListener != null) {
            onChangeListener.onListenersChanged(this);
        }
    }
}
