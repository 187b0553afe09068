/*
 * Keeps one process-wide key in memory, backed by a wrapped copy in the default shared
 * preferences. getKey checks whether the cached bytes are all zero and, if so, fetchKey records
 * the context and runs resolveKey through the SDK crypto provider. resolveKey first unwraps a
 * saved Base64 value; if the key is still all zero it generates random bytes, wraps them and saves
 * them. A failed save leaves the cache null.
 */
package com.lanrilor.crypto.provider.keystore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.lanrilor.crypto.CipherStore;
import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ArrayUtils;
import com.lanrilor.util.RandomGenerator;
import com.lanrilor.util.StringUtils;

class AwKeyStoreKeyCache
{
    private final String preferenceKey = "AWKeyStoreKey";
    private final String keyAlias = "AWKeyStoreKey";
    private byte[] cachedKey;
    /**
     * Only fetchKey assigns this, so loadStoredKey and persistKey must run after it.
     */
    private Context context;

    static AwKeyStoreKeyCache instance;

    private AwKeyStoreKeyCache()
    {
    }

    private void initKeyMaterial(Context context)
    {
        byte[] atomicKey = RandomGenerator.generateWithInit(context, (byte) 32);
        atomicKey = SecureBuffers.registerBytes(atomicKey, 100);
        cachedKey = atomicKey;
    }

    /**
     * Retrieve the singleton from memory, initializing if needed
     *
     * @return the AwKeyStoreKeyCache singleton object
     */
    public static AwKeyStoreKeyCache getInstance()
    {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both saw null from each creating one.
        if (instance == null)
        {
            synchronized (AwKeyStoreKeyCache.class)
            {
                if (instance == null)
                {
                    instance = new AwKeyStoreKeyCache();
                }
            }
        }
        return instance;
    }

    private CipherStore cryptoEngine()
    {
        return SDKContextHolder.getInstance().getCryptoProvider();
    }

    private void fetchKey(Context context)
    {
        this.context = context;
        // The cache is replaced by whatever resolveKey returns: a stored key, a new key, or null.
        cachedKey = cryptoEngine().runOperation(store -> resolveKey(store));
    }

    private byte[] resolveKey(CipherStore store)
    {
        // A missing or non-Base64 preference leaves the cache unchanged, so the all-zero test
        // below decides whether to generate a key.
        loadStoredKey();
        if (SecureBuffers.isAllZero(cachedKey))
        {
            initKeyMaterial(context);
            // A key that could not be saved is dropped, so callers never get a key that
            // preferences do not hold.
            if (!persistKey(cachedKey))
            {
                LanriLorLog.error(keyAlias, "AWKeyStore key not saved");
                cachedKey = null;
            }
        }
        return cachedKey;
    }

    private void loadStoredKey()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String wrappedKeyBase64 = preferences.getString(preferenceKey, "");
        if (!TextUtils.isEmpty(wrappedKeyBase64) && StringUtils.isBase64(wrappedKeyBase64))
        {
            byte[] wrappedKey = Base64.decode(wrappedKeyBase64, Base64.DEFAULT);
            cachedKey = SecureBuffers.registerBytes(cryptoEngine().unwrapBytes(wrappedKey), 100);
        }
    }

    private boolean persistKey(byte[] key)
    {
        String error;
        if (ArrayUtils.isEmpty(key))
        {
            error = "Cannot save empty AWKeyStore key.";
        } else
        {
            // Wrapped with the provider's encryptBytes; loadStoredKey reverses this with
            // unwrapBytes.
            byte[] wrappedKey = SecureBuffers.registerBytes(cryptoEngine().encryptBytes(key), 100);
            SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            if (!ArrayUtils.isEmpty(wrappedKey))
            {
                String wrappedKeyBase64 = Base64.encodeToString(wrappedKey, Base64.DEFAULT);
                preferencesEditor.putString(preferenceKey, wrappedKeyBase64);
                // commit writes synchronously and reports success, which becomes this method's
                // result.
                return preferencesEditor.commit();
            }
            error = "wrapping of AWKeyStore key failed.";
        }

        LanriLorLog.error(keyAlias, error);
        return false;
    }

    /**
     * Returns the key held in memory, fetching it again when it is not available.
     *
     * @return the key store key, or null if it could not be obtained.
     */
    public synchronized @Nullable
    byte[] getKey(Context context)
    {
        // The method is synchronized, so concurrent callers cannot both fetch and overwrite the
        // cache.
        if (SecureBuffers.isAllZero(cachedKey))
        {
            fetchKey(context);
        }
        return cachedKey;
    }

}
