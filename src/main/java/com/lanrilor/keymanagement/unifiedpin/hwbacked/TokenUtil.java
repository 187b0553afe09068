package com.lanrilor.keymanagement.unifiedpin.hwbacked;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;

/**
 * Helpers for unified PIN tokens: bundle conversion, ordering by their timestamp id, and encoding
 * of key material.
 */
public final class TokenUtil {

    /** Extra set on screens started for another app's authentication. */
    private static final String EXTRA_FROM_OTHER_APP = "init_result_from_other_aw_app";

    private TokenUtil() {
    }

    /** The token a bundle holds; tokens written with wrapped keys come back as WrappedKeyMaterial. */
    public static UnifiedPinToken fromBundle(Bundle bundle) {
        if (bundle == null || bundle.isEmpty()) {
            return null;
        }
        if (bundle.containsKey(WrappedKeyMaterial.RS1_KEY_NAME) || bundle.containsKey(UnifiedPinToken.KEY_EP1_WRAPPED_MK)) {
            return new WrappedKeyMaterial(bundle);
        }
        return new BasicToken(bundle);
    }

    public static Bundle toBundle(UnifiedPinToken token) {
        return token == null ? null : token.writeToBundle(new Bundle());
    }

    public static UnifiedPinToken createDefaultToken() {
        return new BasicToken();
    }

    /** True when the first token is newer (later id) than the second, or the second is missing. */
    public static boolean isNewerToken(UnifiedPinToken token, UnifiedPinToken other) {
        if (token == null) {
            return false;
        }
        return other == null || token.userId > other.userId;
    }

    public static void updateLastCredentialTime(UnifiedPinToken token) {
        if (token != null && token.getAuthMetaData() != null) {
            token.getAuthMetaData().lastCredentialsEntryTime = currentUtcMillis();
        }
    }

    public static boolean isFromOtherApp(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_FROM_OTHER_APP, false);
    }

    /** Drops the stored token of this app. */
    public static void clearAll(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext instanceof UnifiedPinComponent) {
            ((UnifiedPinComponent) appContext).getTokenStore().refresh();
        }
    }

    public static long currentUtcMillis() {
        return System.currentTimeMillis();
    }

    /** A new token id: the current time, so later tokens carry larger ids. */
    public static long generateId() {
        return currentUtcMillis();
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] head = first == null ? new byte[0] : first;
        byte[] tail = second == null ? new byte[0] : second;
        byte[] result = new byte[head.length + tail.length];
        System.arraycopy(head, 0, result, 0, head.length);
        System.arraycopy(tail, 0, result, head.length, tail.length);
        return result;
    }

    public static String encodeBase64(byte[] data) {
        return data == null ? null : Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static String encodeNoWrap(byte[] data) {
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String encodeNoPadding(byte[] data) {
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
