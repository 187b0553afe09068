package com.mideria.util;

import android.content.Context;

/**
 * Keeps a number of the one-time password screen (the job being collected) across restarts.
 */
public final class EncryptingOutputStream {
    private static final String PREFS = "mideria_workflow";

    private EncryptingOutputStream() {
    }

    public static void write(Context context, String key, int value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
