package com.pspdfkit.internal;

import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * Main-thread checks for the kit's listener dispatch and its background-only work.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    /** Whether the caller runs on the main (UI) thread. */
    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Throws IllegalStateException with the given message when not called on the UI thread. */
    public static void ensureUiThread(@NonNull String message) {
        if (!isUiThread()) {
            throw new IllegalStateException(message);
        }
    }

    /** Throws IllegalStateException with the given message when called on the UI thread. */
    public static void ensureBackgroundThread(@NonNull String message) {
        if (isUiThread()) {
            throw new IllegalStateException(message);
        }
    }
}
