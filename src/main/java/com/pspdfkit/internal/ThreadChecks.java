package com.pspdfkit.internal;

import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * Guards for methods that must, or must not, run on the main thread.
 */
public final class ThreadChecks {

    private ThreadChecks() {
    }

    public static void ensureBackgroundThread(@NonNull String message) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException(message);
        }
    }
}
