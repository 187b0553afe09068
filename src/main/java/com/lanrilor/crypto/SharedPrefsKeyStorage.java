/*
 * Keeps the KeyStorage items as entries in a private SharedPreferences file named
 * awsdk_preferences. Construction first opens that file, then moves any values still held in the
 * app's default preferences into it. Every setter and clear writes with commit, so the write is
 * finished before the call returns. clear overwrites the string entries through
 * SecurePreferenceUtils before removing them.
 */
package com.lanrilor.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanrilor.util.SecurePreferenceUtils;

import java.util.Arrays;

class SharedPrefsKeyStorage implements KeyStorage {
    private static final String ESCROWED_KEY = "keyIsEscrowed";
    private static final String HASHED_DK_KEY = "hashed_dk";
    private static final String MASTER_KEY_KEY = "master_encryption_key";
    private static final String SALT_KEY = "konami_code";
    private static final String VECTOR_KEY = "Vector";
    private static final String VERSION_KEY = "keystore_version";
    SharedPreferences preferences;
    private Context context;

    public SharedPrefsKeyStorage(Context context) {
        // Mode 0 is Context.MODE_PRIVATE. preferences must be set before migrateLegacyPreferences
        // runs, because that method reads it.
        this.preferences = context.getSharedPreferences("awsdk_preferences", 0);
        migrateLegacyPreferences(context);
        this.context = context;
    }

    @Override
    public void migrateLegacyPreferences(Context context) {
        // Runs only while the new file has no master key entry, so it repeats on each construction
        // until one is stored. A missing old string is copied as null, which SharedPreferences
        // treats as removing that key.
        if (!this.preferences.contains(MASTER_KEY_KEY)) {
            SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            this.preferences.edit().putString(VECTOR_KEY, oldPrefs.getString(VECTOR_KEY, null)).putBoolean(ESCROWED_KEY, oldPrefs.getBoolean(ESCROWED_KEY, false)).putString(SALT_KEY, oldPrefs.getString(SALT_KEY, null)).putString(MASTER_KEY_KEY, oldPrefs.getString(MASTER_KEY_KEY, null)).commit();
            // The old entries are removed only after the new commit, and hashed_dk is deleted
            // without being copied.
            oldPrefs.edit().remove(VECTOR_KEY).remove(ESCROWED_KEY).remove(SALT_KEY).remove(MASTER_KEY_KEY).remove(HASHED_DK_KEY).commit();
        }
    }

    @Override
    public void clearVector() {
        this.preferences.edit().remove(VECTOR_KEY).commit();
    }

    @Override
    public boolean isKeyEscrowed() {
        return this.preferences.getBoolean(ESCROWED_KEY, false);
    }

    @Override
    public void clear() {
        // Only the three string entries are overwritten before removal; the escrow flag is a
        // boolean and is only removed, and keystore_version is left in place.
        SecurePreferenceUtils.zeroizeStringPreferences(this.preferences, Arrays.asList(new String[]{MASTER_KEY_KEY, SALT_KEY, VECTOR_KEY}));
        this.preferences.edit().remove(MASTER_KEY_KEY).remove(ESCROWED_KEY).remove(SALT_KEY).remove(VECTOR_KEY).commit();
    }

    @Override
    public void setKeyEscrowed(boolean isEscrowed) {
        this.preferences.edit().putBoolean(ESCROWED_KEY, isEscrowed).commit();
    }

    @Override
    public void setSalt(String salt) {
        this.preferences.edit().putString(SALT_KEY, salt).commit();
    }

    @Override
    public void setMasterKey(String masterKey) {
        this.preferences.edit().putString(MASTER_KEY_KEY, masterKey).commit();
    }

    @Override
    public void clearKeyEscrowed() {
        this.preferences.edit().remove(ESCROWED_KEY).commit();
    }

    @Override
    public String getSalt() {
        // A missing salt or vector reads as an empty string, whereas getMasterKey returns null
        // when no key is stored.
        return this.preferences.getString(SALT_KEY, "");
    }

    @Override
    public int getVersion() {
        // Defaults to 2, the same as KeyStorage.KEYSTORE_VERSION, so a file with no version entry
        // reads as that version.
        return this.preferences.getInt(VERSION_KEY, 2);
    }

    @Override
    public String getVector() {
        return this.preferences.getString(VECTOR_KEY, "");
    }

    @Override
    public void clearSalt() {
        this.preferences.edit().remove(SALT_KEY).commit();
    }

    @Override
    public String getMasterKey() {
        return this.preferences.getString(MASTER_KEY_KEY, null);
    }

    @Override
    public void clearMasterKey() {
        this.preferences.edit().remove(MASTER_KEY_KEY).commit();
    }

    @Override
    public void setVector(String vector) {
        // Like every setter here, commit writes synchronously, so avoid calling it on the main
        // thread for many items in a row.
        this.preferences.edit().putString(VECTOR_KEY, vector).commit();
    }

    @Override
    public void setVersion(int version) {
        this.preferences.edit().putInt(VERSION_KEY, version).commit();
    }
}
