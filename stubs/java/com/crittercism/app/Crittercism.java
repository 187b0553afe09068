package com.crittercism.app;

import android.util.Log;

/**
 * Stand-in for the Crittercism (Apteligent) crash and user-flow reporting SDK, an outside service
 * that can't be had here. The app's breadcrumbs and user-flow events go to the Android log instead
 * of the reporting service.
 */
public final class Crittercism {
    private static final String TAG = "Crittercism";

    private Crittercism() {
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        Log.i(TAG, "breadcrumb: " + breadcrumb);
    }

    public static void beginUserFlow(String name) {
        Log.i(TAG, "user flow begins: " + name);
    }

    public static void endUserFlow(String name) {
        Log.i(TAG, "user flow ends: " + name);
    }

    public static void failUserFlow(String name) {
        Log.i(TAG, "user flow fails: " + name);
    }
}
