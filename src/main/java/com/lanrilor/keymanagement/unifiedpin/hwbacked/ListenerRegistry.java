package com.lanrilor.keymanagement.unifiedpin.hwbacked;

import android.os.Handler;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The token listeners of a TokenManager, told of a new token on the handler's thread.
 */
class ListenerRegistry {

    private final Handler handler;
    private final Map<TokenManager.Listener, Object> listeners = new WeakHashMap<>();

    ListenerRegistry(Handler handler) {
        this.handler = handler;
    }

    synchronized void addListener(TokenManager.Listener listener) {
        listeners.put(listener, null);
    }

    synchronized void removeListener(TokenManager.Listener listener) {
        listeners.remove(listener);
    }

    void notifyListeners(final UnifiedPinToken token) {
        final TokenManager.Listener[] targets;
        synchronized (this) {
            targets = listeners.keySet().toArray(new TokenManager.Listener[0]);
        }
        for (final TokenManager.Listener listener : targets) {
            handler.post(() -> listener.onTokenChanged(null, token));
        }
    }
}
