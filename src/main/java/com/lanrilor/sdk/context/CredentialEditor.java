package com.lanrilor.sdk.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.ReportAdapterUtil;

import java.nio.charset.Charset;

/**
 * Custom Implementation of {@link android.content.SharedPreferences.Editor} used to handle
 * string based updates to the credential preferences.
 *
 *
 * Non-empty values are stored encrypted, encoded as base 64 strings.
 */
public class CredentialEditor extends SecurePreferenceEditor
{

    private Context context;
    private CredentialKeyHolder keyHolder;
    private OpenSslCipher crypto;


    public CredentialEditor(SecurePreferencesImpl credentialsSharedPreferences, OpenSslCipher crypto, Context context, CredentialKeyHolder keyHolder)
    {
        super(credentialsSharedPreferences);
        this.context = context;
        this.crypto = crypto;
        this.keyHolder = keyHolder;
    }

    /**
     * Encrypts non-empty values before storing them. If encryption fails, the error is reported
     * and the value is not stored.
     */
    @Override
    public synchronized SharedPreferences.Editor putString(String key, @Nullable String value)
    {
        // Null or empty values are stored as they are, without encryption.
        if (!TextUtils.isEmpty(value))
        {
            // Uses the platform default charset, so reads must decode with the same charset.
            byte[] rawBytes = value.getBytes(Charset.defaultCharset());
            byte[] keyToUse = keyHolder.getKey(context);
            byte[] cipheredData = crypto.encrypt(keyToUse, rawBytes);
            if(cipheredData == null)
            {
                String errorMessage = "CredentialSecurePreferences insert failed";
                ReportAdapterUtil.reportPreferenceError(context , PreferenceErrorListener.PreferenceErrorCode.PREFERENCE_WRAP_FAILURE, errorMessage);
                // On encryption failure, the key's previous staged or stored value is left
                // unchanged.
                return this;
            }

            return super.putString(key, Base64.encodeToString(cipheredData, Base64.DEFAULT));
        }
        else
        {
            return super.putString(key, value);
        }
    }
}
