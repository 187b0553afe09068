package com.lanrilor.keymanagement.unifiedpin.hwbacked;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.lanrilor.login.ui.jsonmodel.AuthMetaData;

import java.util.HashMap;
import java.util.Map;

/**
 * TokenStorage kept in the app's private preferences. Writes made between beginTransaction and
 * commit/endTransaction are held in memory (and read back from there) until they are committed;
 * clearSecrets drops them.
 */
public class PreferencesTokenStore implements TokenStorage {

    private static final String KEY_AUTH_META_DATA = UnifiedPinToken.KEY_AUTH_TYPE;
    private static final String KEY_TOKEN_KEY_ALIAS = "token_key_alias";
    private static final String KEY_EP_VERSION = "ep_version";
    private static final String KEY_TOKEN_SHARED = "token_shared";
    private static final String KEY_DATA_SHARED = "data_shared";

    private SharedPreferences preferences;
    private final Map<String, Object> pending = new HashMap<>();
    private boolean inTransaction;

    public PreferencesTokenStore(Context context) {
        this.preferences = context.getSharedPreferences(STORAGE_LABEL, Context.MODE_PRIVATE);
    }

    private synchronized Object read(String key) {
        if (pending.containsKey(key)) {
            return pending.get(key);
        }
        return preferences.getAll().get(key);
    }

    private synchronized void write(String key, Object value) {
        if (inTransaction) {
            pending.put(key, value);
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        put(editor, key, value);
        editor.commit();
    }

    private static void put(SharedPreferences.Editor editor, String key, Object value) {
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value.toString());
        }
    }

    private String readString(String key) {
        Object value = read(key);
        return value instanceof String ? (String) value : "";
    }

    private byte[] readBytes(String key) {
        String value = readString(key);
        return TextUtils.isEmpty(value) ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    private void writeBytes(String key, byte[] value) {
        write(key, value == null ? null : Base64.encodeToString(value, Base64.NO_WRAP));
    }

    private int readInt(String key, int defaultValue) {
        Object value = read(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    @Override
    public Long getUserId() {
        Object value = read(KEY_USER_ID);
        return value instanceof Long ? (Long) value : null;
    }

    @Override
    public String getAuthTypeName() {
        return readString(KEY_AUTH_TYPE);
    }

    @Override
    public String getEpSalt(int epNumber) {
        return readString(KEY_EP_SALT + epNumber);
    }

    @Override
    public String getWrappedMk(int epNumber) {
        return readString(KEY_WRAPPED_MK + epNumber);
    }

    @Override
    public byte[] getPzleBox() {
        return readBytes(KEY_PZLE_BOX);
    }

    @Override
    public byte[] getSaltBytes() {
        String salt = getSaltString();
        return TextUtils.isEmpty(salt) ? null : Base64.decode(salt, Base64.DEFAULT);
    }

    @Override
    public byte[] getRs1Bytes() {
        return readBytes(KEY_RS1_LEGACY);
    }

    @Override
    public byte[] getRs1Key() {
        return readBytes(KEY_DK_SALT);
    }

    @Override
    public int getTokenVersion() {
        return readInt(KEY_TOKEN_VERSION, UnifiedPinToken.VERSION_1);
    }

    /** The encryption version is a bit set: 1 = slot 1 written, 2 = slot 2 written. */
    @Override
    public boolean isEncryptionVersion(int version) {
        return (readInt(KEY_E_VERSION, 0) & version) == version;
    }

    @Override
    public String getSaltString() {
        return readString(KEY_SALT_STRING);
    }

    @Override
    public void setSaltString(String salt) {
        write(KEY_SALT_STRING, salt);
    }

    @Override
    public void putEpSalt(int epNumber, String salt) {
        write(KEY_EP_SALT + epNumber, salt);
    }

    @Override
    public void putWrappedMk(int epNumber, String wrappedMk) {
        write(KEY_WRAPPED_MK + epNumber, wrappedMk);
    }

    @Override
    public void setVersionCode(int version) {
        write(KEY_TOKEN_VERSION, version);
    }

    @Override
    public void setDkSalt(byte[] dkSalt) {
        writeBytes(KEY_DK_SALT, dkSalt);
    }

    @Override
    public void setAuthMetaData(AuthMetaData metaData) {
        write(KEY_AUTH_META_DATA, metaData == null ? null : metaData.convertToString());
    }

    @Override
    public void setUserId(long userId) {
        write(KEY_USER_ID, userId);
    }

    @Override
    public boolean matchesAuthType(String authType) {
        return TextUtils.equals(getAuthTypeName(), authType);
    }

    @Override
    public void setRs1Bytes(byte[] rs1) {
        writeBytes(KEY_RS1_LEGACY, rs1);
    }

    @Override
    public void setPzleBox(byte[] pzleBox) {
        writeBytes(KEY_PZLE_BOX, pzleBox);
    }

    @Override
    public void setAuthType(String authType) {
        write(KEY_AUTH_TYPE, authType);
    }

    @Override
    public void setEncryptionVersion(int version) {
        write(KEY_E_VERSION, version);
    }

    @Override
    public synchronized void endTransaction() {
        commit();
    }

    @Override
    public synchronized void clear() {
        pending.clear();
        inTransaction = false;
        preferences.edit().clear().commit();
    }

    @Override
    public synchronized void clearSecrets() {
        pending.clear();
        inTransaction = false;
    }

    /**
     * Writes every field of the token; the encryption version records which wrapped slots it
     * brings.
     */
    @Override
    public synchronized void saveToken(UnifiedPinToken token) {
        setUserId(token.userId);
        putWrappedMk(1, token.getWrappedMk(1));
        putEpSalt(1, token.getEpSalt(1));
        setDkSalt(token.getDkSalt());
        setRs1Bytes(token.getPzleBox());
        setAuthMetaData(token.getAuthMetaData());
        putWrappedMk(2, token.getWrappedMk(2));
        putEpSalt(2, token.getEpSalt(2));
        setVersionCode(token.version);
        int slots = (TextUtils.isEmpty(token.getWrappedMk(1)) ? 0 : 1) | (TextUtils.isEmpty(token.getWrappedMk(2)) ? 0 : 2);
        setEncryptionVersion(slots);
    }

    @Override
    public AuthMetaData getAuthMetaData() {
        String metaData = readString(KEY_AUTH_META_DATA);
        return TextUtils.isEmpty(metaData) ? null : AuthMetaData.getAuthMetaDataFromString(metaData);
    }

    @Override
    public void setTokenKeyAlias(String alias) {
        write(KEY_TOKEN_KEY_ALIAS, alias);
    }

    @Override
    public synchronized void beginTransaction() {
        inTransaction = true;
    }

    @Override
    public synchronized void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void setEpVersion(int epVersion) {
        write(KEY_EP_VERSION, epVersion);
    }

    @Override
    public void setEncryptFlag(boolean saveRS1) {
        write(KEY_ENCRYPT_FLAG, saveRS1);
    }

    @Override
    public synchronized void commit() {
        if (!inTransaction) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, Object> entry : pending.entrySet()) {
            put(editor, entry.getKey(), entry.getValue());
        }
        editor.commit();
        pending.clear();
        inTransaction = false;
    }

    @Override
    public void setEncrypted(boolean encrypted) {
        write(KEY_ENCRYPT_FLAG, encrypted);
    }

    @Override
    public boolean isEncrypted() {
        return Boolean.TRUE.equals(read(KEY_ENCRYPT_FLAG));
    }

    @Override
    public boolean isStoragePresent() {
        return read(KEY_E_VERSION) != null;
    }

    @Override
    public SharedPreferences getStorage() {
        return preferences;
    }

    @Override
    public void setTokenShared(boolean shared) {
        write(KEY_TOKEN_SHARED, shared);
    }

    @Override
    public void setDataShared(boolean shared) {
        write(KEY_DATA_SHARED, shared);
    }
}
