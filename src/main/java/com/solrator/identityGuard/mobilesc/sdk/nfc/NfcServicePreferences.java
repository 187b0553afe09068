/*
 * Static helpers over one SharedPreferences file that holds two values: whether the service is
 * enabled and the name of the credential it connects with. Reads default to false and null when
 * nothing was saved. Writes use apply, so they return before the value reaches disk.
 */
package com.solrator.identityGuard.mobilesc.sdk.nfc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The NFC service's persisted settings: whether it answers readers, and the credential it uses.
 */
final class NfcServicePreferences {

    private static final String FILE = "SC_NfcServicePreferences";
    private static final String ENABLED = "enabled";
    private static final String CREDENTIAL = "autoConnectSmartCredential";

    private NfcServicePreferences() {
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE restricts the file to the calling app.
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    static boolean isServiceEnabled(Context context) {
        return prefs(context).getBoolean(ENABLED, false);
    }

    static void setServiceEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(ENABLED, enabled).apply();
    }

    static String getAutoConnectSmartCredentialName(Context context) {
        return prefs(context).getString(CREDENTIAL, null);
    }

    static void setAutoConnectSmartCredentialName(Context context, String name) {
        prefs(context).edit().putString(CREDENTIAL, name).apply();
    }
}
