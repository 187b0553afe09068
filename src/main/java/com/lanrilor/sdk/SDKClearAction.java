package com.lanrilor.sdk;

import androidx.annotation.NonNull;

/**
 * Clears persisted SDK and application state; {@link SDKClearActionImpl} does the work.
 */
public interface SDKClearAction {

    /**
     * What a clear call touches: the SDK's own data, the application's data, both, or the data of
     * the console (OG) user.
     */
    enum Type {
        SDK, APP, ALL, OG_USER
    }

    void clear(Type type);

    void clearAll();

    void clearConfiguration(@NonNull Type type);

    void clearSecurePreference(@NonNull Type type);
}
