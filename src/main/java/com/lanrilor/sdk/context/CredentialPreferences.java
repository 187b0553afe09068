package com.lanrilor.sdk.context;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.util.StringUtils;

import java.nio.charset.Charset;

/**
 * Backs the Secure Preferences storage used for saving credentials
 * on the device.
 *
 */
public class CredentialPreferences extends SecurePreferencesImpl
{

    private static final int MODE_CREDENTIAL = 3;


    private Context keyContext;
    private CredentialKeyHolder keyHolder;
    private OpenSslCipher crypto;

    public CredentialPreferences(Context context)
    {
        super(MODE_CREDENTIAL, context);
        keyContext = context;
        crypto = OpenSslCipher.getInstance();
        keyHolder = CredentialKeyHolder.getInstance();
    }


    /**
     * Returns a customized editor which supports generating operations for
     * Credential Preferences.
     */
    @Override
    public Editor edit()
    {
        return new CredentialEditor(this, crypto, keyContext, keyHolder);
    }

    /**
     * Handles the string based values held by CredentialPreferences. The values being returned
     * are base 64 decoded and then decrypted.
     *
     *
     * Only if {@code value} is base 64 encoded and recognised as encrypted is it decrypted;
     * if decryption fails, null is returned.
     */
    @Override
    public
    @Nullable
    String getString(String key, String defValue)
    {
        // Values that are not base 64, or not recognised as encrypted, are returned undecrypted.
        // Defaults pass through the same check.
        String value = super.getString(key, defValue);
        if (!TextUtils.isEmpty(value) && StringUtils.isBase64(value))
        {
            byte[] wrappedData = Base64.decode(value, Base64.DEFAULT);
            if (crypto.isEncrypted(wrappedData))
            {
                byte[] decryptedData = crypto.decrypt(keyHolder.getKey(keyContext), wrappedData);
                // registerBytes hands the plaintext buffer to SecureBuffers.
                decryptedData = SecureBuffers.registerBytes(decryptedData, 100);
                value = decryptedData == null ? null : new String(decryptedData, Charset.defaultCharset());
            }
        }
        return value;
    }
}
