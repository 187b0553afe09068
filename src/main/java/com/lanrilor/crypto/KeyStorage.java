/*
 * Declares a store for a master key, salt, vector, escrow flag and format version, with set and
 * clear methods per item; SharedPrefsKeyStorage implements it.
 */
package com.lanrilor.crypto;

import android.content.Context;

interface KeyStorage {
    int KEYSTORE_VERSION = 2;

    void clear();

    void clearKeyEscrowed();

    void clearMasterKey();

    void clearSalt();

    void clearVector();

    String getMasterKey();

    String getSalt();

    int getVersion();

    String getVector();

    boolean isKeyEscrowed();

    void migrateLegacyPreferences(Context context);

    void setKeyEscrowed(boolean isEscrowed);

    void setMasterKey(String masterKey);

    void setSalt(String salt);

    void setVector(String vector);

    void setVersion(int version);
}
