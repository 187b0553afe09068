/*
 * Supplies the process-wide key that CredentialPreferences uses to decrypt stored credential
 * values. getKey loads the key when the held one is empty; fetchKey records the context and runs
 * loadOrCreateKey inside the SDK CipherStore's runOperation. restoreKey reads a Base64 string from
 * the default SharedPreferences and decrypts it with that CipherStore. When nothing is restored, a
 * random 32-byte key is generated and saved encrypted by persistKey. The context field must be set
 * before restoreKey or persistKey run, which fetchKey does first.
 */
package com.lanrilor.sdk.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.lanrilor.crypto.CipherStore;
import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ArrayUtils;
import com.lanrilor.util.RandomGenerator;
import com.lanrilor.util.StringUtils;

class CredentialKeyHolder
{
    static CredentialKeyHolder instance;
    /**
     * Set by fetchKey on each load; restoreKey and persistKey open the default SharedPreferences
     * through it.
     */
    private Context context;
    /**
     * Plain key bytes after loading, or null when nothing could be restored or saved.
     */
    private byte[] key;
    /**
     * Used only as the log tag in this class.
     */
    private final String keyAlias = "CredentialSecurePreferencesKey";
    /**
     * Preference name holding the Base64 text of the encrypted key.
     */
    private final String keyPrefName = "credentialPreferencesKey";

    /**
     * Generates a new random 32 byte key.
     */
    private void deriveKey(Context context)
    {
        // Requests 32 random bytes; the result is then passed through SecureBuffers.registerBytes
        // and the returned array is kept.
        byte[] keyToWrappedSave = RandomGenerator.generateWithInit(context, (byte) 32);
        key = SecureBuffers.registerBytes(keyToWrappedSave, 100);
    }

    private CredentialKeyHolder()
    {
    }

    public static CredentialKeyHolder getInstance()
    {
        if (instance == null)
        {
            // The second null check inside the class lock stops two threads that both saw null
            // from each creating a holder.
            synchronized (CredentialKeyHolder.class)
            {
                if (instance == null)
                {
                    instance = new CredentialKeyHolder();
                }
            }
        }
        return instance;
    }

    private CipherStore getCrypto()
    {
        return SDKContextHolder.getInstance().getCryptoProvider();
    }

    /**
     * Loads the currently stored value of the key used for
     * wrapping values within the CredentialPreferences
     */
    private byte[] fetchKey(Context context)
    {
        this.context = context;
        CipherStore crypto = getCrypto();
        // The load runs as a CipherStore operation so that restoreKey and persistKey use the same
        // provider that getCrypto returns.
        return crypto.runOperation(new CipherStore.Operation<byte[]>()
        {
            @Override
            public byte[] apply(CipherStore c)
            {
                return loadOrCreateKey(c);
            }
        });
    }

    private byte[] loadOrCreateKey(CipherStore crypto)
    {
        // An existing stored key always wins; a new key is generated only when restoreKey left key
        // null.
        restoreKey();
        if (key == null)
        {
            deriveKey(context);
            boolean success = persistKey(key);
            if (!success)
            {
                LanriLorLog.error(keyAlias, "credPrefs not saved");
                // Dropping the unsaved key keeps values from being encrypted with a key that a
                // later process could not restore.
                key = null;
            }
        }

        return key;
    }

    private void restoreKey()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String value = prefs.getString(keyPrefName, "");
        // An empty or non-Base64 preference leaves key unchanged, so a first launch falls through
        // to key generation.
        if (!TextUtils.isEmpty(value) && StringUtils.isBase64(value))
        {
            byte[] wrappedRawValue = Base64.decode(value, Base64.DEFAULT);
            key = getCrypto().decrypt(wrappedRawValue);

            key = SecureBuffers.registerBytes(key, 100);

        }
    }

    /**
     * Persist the {@code inKey} value in the default SharedPreferences
     * after it has been processed by the {@link CipherStore}
     *
     * @return false if the input is {@code null} or empty, or the commit operation failed
     */
    private boolean persistKey(byte[] inKey)
    {
        if (!ArrayUtils.isEmptyBytes(inKey))
        {
            CipherStore crypto = getCrypto();
            boolean success = false;
            byte[] localKey = crypto.encryptBytes(inKey);

            localKey = SecureBuffers.registerBytes(localKey, 100);
            SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // An empty ciphertext writes nothing and reports failure.
            if (!ArrayUtils.isEmptyBytes(localKey))
            {
                prefEdit.putString(keyPrefName, Base64.encodeToString(localKey, Base64.DEFAULT));
                // commit writes synchronously and returns whether the write succeeded, which
                // decides whether loadOrCreateKey keeps the new key.
                success = prefEdit.commit();
            }

            return success;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the key to be used for encryption operations, loading or creating
     * it when the held key is empty.
     */
    public synchronized byte[] getKey(Context context)
    {
        // The check and reload run under this object's lock, so concurrent callers of the single
        // instance trigger at most one load at a time.
        if (SecureBuffers.isAllZero(key))
        {
            key = fetchKey(context);
        }
        return key;
    }
}
