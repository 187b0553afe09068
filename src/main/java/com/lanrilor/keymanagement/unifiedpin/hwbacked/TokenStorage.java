/*
 * Declares the persistent store for unified-PIN key material: per-EP wrapped master keys and
 * salts, the user id, the auth type and metadata, RS1 values, the PzleBox bytes, and version,
 * encryption and sharing flags. The rotation tasks call beginTransaction before writing a token
 * and clearSecrets when a rotation fails. The backing SharedPreferences can be read through
 * getStorage or replaced through setPreferences.
 */
package com.lanrilor.keymanagement.unifiedpin.hwbacked;

import android.content.SharedPreferences;

import com.lanrilor.login.ui.jsonmodel.AuthMetaData;

public interface TokenStorage {

    String STORAGE_LABEL = "Token File Storage";
    /**
     * The KEY_ strings are the names that values are stored under; changing one leaves entries
     * already written under the old string unreachable by that key.
     */
    String KEY_WRAPPED_MK = "κλειδί";
    String KEY_SALT_STRING = "ένδειξη";
    String KEY_USER_ID = "καταναλωτή";
    String KEY_EP_SALT = "άλας";
    String KEY_PZLE_BOX = "~κλειδί~";
    String KEY_DK_SALT = "~ένδειξη~";
    String KEY_RS1_LEGACY = "Rs1";
    String KEY_AUTH_TYPE = "authType";
    String KEY_SAVE_RS1 = "saveRS1";
    String KEY_ENCRYPT_FLAG = "encrypt_flag";
    String KEY_TOKEN_VERSION = "token_version";
    String KEY_E_VERSION = "e_version";

    Long getUserId();

    String getAuthTypeName();

    /**
     * In the token code here, epNumber is 1 or 2, matching the two wrapped-MK and EP-salt slots.
     */
    String getEpSalt(int epNumber);

    String getWrappedMk(int epNumber);

    byte[] getPzleBox();

    byte[] getSaltBytes();

    byte[] getRs1Bytes();

    byte[] getRs1Key();

    int getTokenVersion();

    boolean isEncryptionVersion(int version);

    String getSaltString();

    void setSaltString(String salt);

    void putEpSalt(int epNumber, String salt);

    void putWrappedMk(int epNumber, String wrappedMk);

    void setVersionCode(int version);

    void setDkSalt(byte[] dkSalt);

    void setAuthMetaData(AuthMetaData metaData);

    void setUserId(long userId);

    boolean matchesAuthType(String authType);

    void setRs1Bytes(byte[] rs1);

    void setPzleBox(byte[] pzleBox);

    void setAuthType(String authType);

    void setEncryptionVersion(int version);

    void endTransaction();

    void clear();

    /**
     * PinRotationTask calls this after a failed rotation that has already written the token inside
     * a transaction.
     */
    void clearSecrets();

    void saveToken(UnifiedPinToken token);

    AuthMetaData getAuthMetaData();

    void setTokenKeyAlias(String alias);

    void beginTransaction();

    void setPreferences(SharedPreferences preferences);

    void setEpVersion(int epVersion);

    void setEncryptFlag(boolean saveRS1);

    void commit();

    void setEncrypted(boolean encrypted);

    boolean isEncrypted();

    boolean isStoragePresent();

    SharedPreferences getStorage();

    /** P2P marks that the token was handed to a peer app. */
    void setTokenShared(boolean shared);

    /** P2P marks that this app's token data was pushed to a peer app. */
    void setDataShared(boolean shared);
}
