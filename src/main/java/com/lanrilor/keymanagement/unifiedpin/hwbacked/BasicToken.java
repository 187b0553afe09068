package com.lanrilor.keymanagement.unifiedpin.hwbacked;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.util.ArrayUtils;

import java.util.Arrays;

/**
 * Token with the slot-1 key material: ep1 is the wrapped master key, ep2 the master key sealed
 * under rs1 followed by the pzle box.
 */
public class BasicToken extends UnifiedPinToken {

    protected String ep1 = "";
    protected String ep2 = "";

    public BasicToken() {
    }

    public BasicToken(@NonNull Bundle tokenBundle) {
        this.rs1 = tokenBundle.getByteArray(KEY_RS1);
        this.userId = tokenBundle.getLong(KEY_VERSION);
        this.ep1 = tokenBundle.getString(KEY_EP1_MK, "");
        this.ep2 = tokenBundle.getString(KEY_EP2_MK, "");
        this.dkSalt = tokenBundle.getByteArray(KEY_MK_SALT);
        this.pzleBox = tokenBundle.getByteArray(KEY_PB_SALT);
        this.authMetaData = AuthMetaData.getAuthMetaDataFromString(tokenBundle.getString(KEY_AUTH_TYPE));
        this.version = Integer.parseInt(tokenBundle.getString(KEY_TK_VERSION, String.valueOf(VERSION_1)));
    }

    @Override
    public String getWrappedMk(int version) {
        return version == 1 ? ep1 : "";
    }

    @Override
    public String getEpSalt(int version) {
        return version == 1 ? ep2 : "";
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BasicToken)) {
            return false;
        }
        BasicToken token = (BasicToken) other;
        return userId == token.userId && TextUtils.equals(ep1, token.ep1) && TextUtils.equals(ep2, token.ep2)
                && Arrays.equals(rs1, token.rs1) && Arrays.equals(pzleBox, token.pzleBox) && Arrays.equals(dkSalt, token.dkSalt);
    }

    @Override
    public int hashCode() {
        int result = Long.hashCode(userId);
        result = 31 * result + (ep1 != null ? ep1.hashCode() : 0);
        result = 31 * result + (ep2 != null ? ep2.hashCode() : 0);
        return 31 * result + Arrays.hashCode(rs1);
    }

    /** The master key: ep2 opened with rs1 followed by the pzle box; null when any part is missing. */
    @Override
    public byte[] deriveKey(OpenSslCipher cipher) {
        if (hasRs1() || hasPzleBox() || TextUtils.isEmpty(ep2)) {
            return null;
        }
        return cipher.decrypt(TokenUtil.concat(rs1, pzleBox), Base64.decode(ep2, Base64.DEFAULT));
    }

    /** The data key: the stored slot-1 salt opened with the master key followed by dk. */
    @Override
    public byte[] buildKey(byte[] mk, byte[] salt, TokenKeyManager keyManager, OpenSslCipher cipher) {
        String sealed = keyManager.getStorage().getEpSalt(1);
        if (ArrayUtils.isEmptyBytes(mk) || ArrayUtils.isEmptyBytes(salt) || TextUtils.isEmpty(sealed)) {
            return null;
        }
        return cipher.decrypt(TokenUtil.concat(mk, salt), Base64.decode(sealed, Base64.DEFAULT));
    }

    /** True when this token's wrapped master key is the one the key manager stores. */
    @Override
    public boolean unlock(TokenKeyManager manager, boolean escrowRequired) {
        return !TextUtils.isEmpty(ep1) && ep1.equals(manager.getStorage().getWrappedMk(1));
    }

    @Override
    public boolean isSameAs(UnifiedPinToken other) {
        return other != null && !TextUtils.isEmpty(ep1) && ep1.equals(other.getWrappedMk(1));
    }

    @Override
    public boolean isUsable() {
        return !ArrayUtils.isEmptyBytes(rs1) && !TextUtils.isEmpty(ep1) && !TextUtils.isEmpty(ep2)
                && !ArrayUtils.isEmptyBytes(dkSalt);
    }

    @Override
    public Bundle writeToBundle(@NonNull Bundle bundle) {
        bundle.putByteArray(KEY_RS1, rs1);
        bundle.putLong(KEY_VERSION, userId);
        bundle.putString(KEY_EP1_MK, ep1);
        bundle.putString(KEY_EP2_MK, ep2);
        bundle.putByteArray(KEY_MK_SALT, dkSalt);
        bundle.putByteArray(KEY_PB_SALT, pzleBox);
        bundle.putString(KEY_AUTH_TYPE, getMetadataString());
        bundle.putString(KEY_TK_VERSION, Integer.toString(version));
        return bundle;
    }

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(ep1) && !TextUtils.isEmpty(ep2);
    }
}
