package com.lanrilor.storage.databases;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrilor.crypto.CipherStore;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.ByteConverter;
import com.lanrilor.util.ReportAdapterUtil;

/**
 * The password the secure database was keyed with before raw keys: kept in the preferences,
 * encrypted by the SDK's master-key store.
 */
public class SecurePasswordStore {

    static final String PASSWORD_KEY = "awsdk.db_password";

    private final Context context;
    private final SharedPreferences preferences;

    public SecurePasswordStore(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    /** The decrypted password; empty when none is stored or it can't be decrypted (both reported). */
    public char[] getValue() {
        String encrypted = preferences.getString(PASSWORD_KEY, null);
        if (encrypted == null) {
            ReportAdapterUtil.reportPreferenceError(context, PreferenceErrorListener.PreferenceErrorCode.DB_EXIST_PASS_NULL, "No stored database password");
            return new char[0];
        }
        CipherStore cipherStore = SDKContextHolder.getInstance().getCryptoProvider();
        byte[] clear = cipherStore != null ? cipherStore.decryptString2(encrypted) : null;
        if (clear == null) {
            ReportAdapterUtil.reportPreferenceError(context, PreferenceErrorListener.PreferenceErrorCode.FAILED_TO_DECRYPT_EXISTED_DB_PASS, "Stored database password can't be decrypted");
            return new char[0];
        }
        return ByteConverter.bytesToChars(clear);
    }
}
