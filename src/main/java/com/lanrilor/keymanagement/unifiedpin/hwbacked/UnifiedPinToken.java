/*
 * Abstract holder for a token's key material (rs1, pzleBox, dkSalt), its auth metadata, user id
 * and format version. Subclasses supply per-endpoint salts, wrapped keys, key derivation,
 * unlocking and bundle output. The has* helpers return ArrayUtils.isEmptyBytes, so they are true
 * when the array is empty. The token storages rely on this by storing only tokens for which hasRs1
 * is false.
 */
package com.lanrilor.keymanagement.unifiedpin.hwbacked;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.util.ArrayUtils;

/**
 * Unified PIN token holds the rs1, pzlebox and dksalt key material and the authentication metadata.
 */
public abstract class UnifiedPinToken {

    public static final String KEY_VERSION = "ver";
    public static final String KEY_RS1 = "rs1";
    public static final String KEY_EP1_MK = "ep1_mk";
    public static final String KEY_EP1_WRAPPED_MK = "ep1_wrapped_mk";
    public static final String KEY_EP2_MK = "ep2_mk";
    public static final String KEY_EP2_WRAPPED_MK = "ep2_wrapped_mk";
    public static final String KEY_PB_SALT = "pb_salt";
    public static final String KEY_MK_SALT = "mk_salt";
    public static final String KEY_AUTH_TYPE = "auth_type";
    public static final String KEY_TK_VERSION = "tk_ver";
    public static final int VERSION_2 = 2;
    public static final int VERSION_1 = 1;

    /**
     * New tokens start at VERSION_1 until setVersion changes it.
     */
    protected int version = VERSION_1;

    protected byte[] rs1;
    protected byte[] pzleBox;
    protected byte[] dkSalt;
    protected AuthMetaData authMetaData;
    public long userId;

    public String getMetadataString() {
        return authMetaData != null ? authMetaData.convertToString() : null;
    }

    public abstract String getEpSalt(int version);

    public abstract String getWrappedMk(int version);

    @Override
    public abstract boolean equals(Object other);

    @Override
    public abstract int hashCode();

    public abstract byte[] deriveKey(OpenSslCipher cipher);

    public abstract byte[] buildKey(byte[] mk, byte[] salt, TokenKeyManager keyManager, OpenSslCipher cipher);

    public abstract boolean unlock(TokenKeyManager manager, boolean escrowRequired);

    public byte[] getPzleBox() {
        return pzleBox;
    }

    public byte[] getDkSalt() {
        return dkSalt;
    }

    /**
     * True when dkSalt is empty, the same check hasPzleBox applies to pzleBox.
     */
    public boolean hasDkSalt() {
        return ArrayUtils.isEmptyBytes(dkSalt);
    }

    public byte[] getRs1() {
        return rs1;
    }

    public int getVersion() {
        return version;
    }

    public boolean hasPzleBox() {
        return ArrayUtils.isEmptyBytes(pzleBox);
    }

    public abstract boolean isSameAs(UnifiedPinToken other);


    /**
     * An empty rs1 counts as zeroed; otherwise the loop returns false at the first non-zero byte,
     * so {0,0,0} gives true and {0,7,0} gives false.
     */
    public boolean isZeroed() {
        if (hasRs1()) return true;
        for (int i = 0; i < rs1.length; i++) {
            if (rs1[i] != 0) return false;
        }
        return true;
    }

    /**
     * Both storages' isValid refuse a token when this returns true.
     */
    public boolean hasRs1() {
        return ArrayUtils.isEmptyBytes(rs1);
    }

    public abstract boolean isUsable();

    public abstract Bundle writeToBundle(@NonNull Bundle bundle);

    public void setRs1(final byte[] rs1) {
        this.rs1 = rs1;
    }

    public void setVersion(final int version) {
        this.version = version;
    }

    public void setAuthMetaData(final AuthMetaData authMetaData) {
        this.authMetaData = authMetaData;
    }

    public void setDkSalt(final byte[] dkSalt) {
        this.dkSalt = dkSalt;
    }

    public void setPzleBox(final byte[] pzleBox) {
        this.pzleBox = pzleBox;
    }

    public AuthMetaData getAuthMetaData() {
        return authMetaData;
    }

    public abstract boolean isValid();

    @Override
    public String toString() {
        // Prints only whether each byte field is present, never the bytes, plus the metadata's own
        // string form. pzleBox and dkSalt count as present when their encoded text is non-empty.
        return "token rs1 present: " + (!ArrayUtils.isEmptyBytes(rs1)) +
                "\npzlebox present: " + (!TextUtils.isEmpty(TokenUtil.encodeNoWrap(pzleBox)))
                + "\ndksalt present: " + (!TextUtils.isEmpty(TokenUtil.encodeNoPadding(dkSalt)))
                + "\nMetadata: " + authMetaData;
    }
}
