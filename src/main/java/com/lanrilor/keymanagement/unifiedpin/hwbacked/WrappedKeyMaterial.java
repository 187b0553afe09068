/*
 * Extends the basic token with two wrapped strings, returned as slot 2 of getWrappedMk and
 * getEpSalt. Most overridden operations fall back to the parent when those strings are empty. The
 * Bundle constructor and writeToBundle use the same keys, and writeToBundle then passes the bundle
 * on to the parent's writeToBundle. When wrapped ep2 is set, deriveKey and buildKey decrypt a
 * Base64 value with OpenSslCipher, keyed by two byte arrays joined with TokenUtil.concat. isValid,
 * isUsable, isSameAs and unlock succeed through either the parent's checks or a check on the
 * wrapped values, and getVersion adds bit 2 when wrapped ep1 is set.
 */
package com.lanrilor.keymanagement.unifiedpin.hwbacked;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.util.ArrayUtils;

/**
 * Token that, in addition to the basic key material, carries the wrapped ep1 and ep2 values.
 */
public class WrappedKeyMaterial extends BasicToken
{

    /**
     * Bundle keys shared by the Bundle constructor and writeToBundle, so renaming one stops tokens
     * written earlier from being read back.
     */
    public static final String RS1_KEY_NAME = "rs1_v2";
    public static final String MK_SALT_KEY_NAME = "mk_salt_v2";
    public static final String PB_SALT_KEY_NAME = "pb_salt_v2";

    /**
     * Empty means no wrapped value; getVersion, isValid, isUsable and deriveKey test these with
     * TextUtils.isEmpty, which treats null and empty alike.
     */
    protected String wrappedEp1 = "";
    protected String wrappedEp2 = "";

    public WrappedKeyMaterial(@NonNull Bundle tokenBundle)
    {
        // Missing string entries default to empty and tk_ver defaults to 1, so a bundle without
        // the wrapped entries yields a token that defers to its parent; the long under ver becomes
        // userId, and a non-numeric tk_ver makes Integer.parseInt throw NumberFormatException.
        this(tokenBundle.getByteArray(RS1_KEY_NAME),
                tokenBundle.getLong("ver"),
                tokenBundle.getString("ep1_mk", ""),
                tokenBundle.getString("ep2_mk", ""),
                tokenBundle.getByteArray(MK_SALT_KEY_NAME),
                tokenBundle.getByteArray(PB_SALT_KEY_NAME),
                AuthMetaData.getAuthMetaDataFromString(tokenBundle.getString("auth_type")),
                tokenBundle.getString("ep1_wrapped_mk", ""),
                tokenBundle.getString("ep2_wrapped_mk", ""), Integer.parseInt(tokenBundle.getString("tk_ver", String.valueOf(1))));
    }

    /**
     * Assigns the parent's fields directly, with dk becoming dkSalt and pb becoming pzleBox; the
     * arrays are stored as passed, not copied.
     */
    public WrappedKeyMaterial(byte[] rs1, long userId, String ep1, String ep2, byte[] dk, byte[] pb,
                              AuthMetaData metaData, String wrappedEp1, String wrappedEp2, int version)
    {
        this.rs1 = rs1;
        this.userId = userId;
        this.ep1 = ep1;
        this.ep2 = ep2;
        this.dkSalt = dk;
        this.pzleBox = pb;
        this.authMetaData = metaData;
        this.wrappedEp1 = wrappedEp1;
        this.wrappedEp2 = wrappedEp2;
        this.version = version;
    }

    /**
     * Returns 0 for null or empty strings so toString can print lengths without its own null
     * checks.
     */
    private int textLength(String string)
    {
        if (TextUtils.isEmpty(string))
            return 0;

        return string.length();
    }

    @Override
    public String getWrappedMk(int key)
    {
        // Slot 2 is the wrapped ep1; every other slot number is answered by the parent.
        if (key == 2)
            return wrappedEp1;
        else
            return super.getWrappedMk(key);
    }

    @Override
    public String getEpSalt(int key)
    {
        // Slot 2 returns the wrapped ep2 instead of a salt; other slots go to the parent.
        if (key == 2)
            return wrappedEp2;
        else
            return super.getEpSalt(key);
    }

    @Override
    public boolean equals(Object o)
    {
        UnifiedPinToken compareToken = (UnifiedPinToken) o;
        return super.equals(o) &&
                wrappedEp1.equals(compareToken.getWrappedMk(2)) &&
                wrappedEp2.equals(compareToken.getEpSalt(2));
    }

    @Override
    public byte[] deriveKey(OpenSslCipher openssl)
    {
        // Without wrapped ep2 the parent's derivation is used unchanged.
        if (TextUtils.isEmpty(wrappedEp2))
            return super.deriveKey(openssl);
        else if (hasRs1() || hasPzleBox()) {
            return null;
        }

        // rs1 and pzleBox joined by TokenUtil.concat form the decryption key for the
        // Base64-decoded wrapped ep2; Base64.decode throws IllegalArgumentException on malformed
        // input.
        return openssl.decrypt(TokenUtil.concat(rs1, pzleBox), Base64.decode(wrappedEp2, Base64.DEFAULT));
    }

    @Override
    public byte[] buildKey(byte[] mkKey, byte[] dk, TokenKeyManager keyManager, OpenSslCipher openssl)
    {
        // Returns null without trying either build path when either input is reported empty.
        if (ArrayUtils.isEmptyBytes(mkKey) || ArrayUtils.isEmptyBytes(dk))
            return null;

        // The wrapped value comes from the key manager's storage, not from this token, so the
        // result depends on what storage holds in getEpSalt slot 2; an empty value means the
        // parent builds the key.
        if (TextUtils.isEmpty(keyManager.getStorage().getEpSalt(2)))
            return super.buildKey(mkKey, dk, keyManager, openssl);

        byte dataKey[] = openssl.decrypt(TokenUtil.concat(mkKey, dk), Base64.decode(keyManager.getStorage().getEpSalt(2), Base64.DEFAULT));
        // When decrypt returns null the parent's build is tried, so the older path still works
        // when the wrapped value cannot be decrypted with these keys.
        if (dataKey == null)
            return super.buildKey(mkKey, dk, keyManager, openssl);

        return dataKey;
    }

    @Override
    public int hashCode()
    {
        // Mixes both wrapped strings into the parent hash with the usual multiplier of 31; a null
        // string contributes 0.
        int result = super.hashCode();
        result = 31 * result + (wrappedEp1 != null ? wrappedEp1.hashCode() : 0);
        result = 31 * result + (wrappedEp2 != null ? wrappedEp2.hashCode() : 0);
        return result;
    }

    @Override
    public int getVersion()
    {
        // Bitwise OR with 2 marks wrapped ep1; for example a parent version of 1 becomes 3, while
        // 2 or 3 stays the same.
        return (TextUtils.isEmpty(wrappedEp1)) ? super.getVersion() : 2 | super.getVersion();
    }

    @Override
    public boolean isValid()
    {
        // A non-empty wrapped ep1 alone counts as valid; otherwise the parent decides.
        return (TextUtils.isEmpty(wrappedEp1)) ? super.isValid() : true;
    }

    @Override
    public boolean isSameAs(UnifiedPinToken token)
    {
        // The parent comparison runs only when the other token's slot 1 value and this token's ep1
        // are both non-empty.
        boolean eq = (TextUtils.isEmpty(token.getWrappedMk(1)) || TextUtils.isEmpty(ep1))
                ? false : super.isSameAs(token);

        // If that fails, the tokens still match when the other token's slot 2 value equals this
        // token's non-empty wrapped ep1.
        return eq ? eq : token.getWrappedMk(2).equals(wrappedEp1) && !TextUtils.isEmpty(wrappedEp1);
    }

    @Override
    public boolean unlock(TokenKeyManager keyManager, boolean isWrappedEkPresent)
    {
        TokenStorage storage = keyManager.getStorage();
        // Same two-path test as isSameAs, but against the key manager's storage: the parent unlock
        // runs only when storage slot 1 and ep1 are both non-empty.
        boolean eq = (TextUtils.isEmpty(storage.getWrappedMk(1)) || TextUtils.isEmpty(ep1))
                ? false : super.unlock(keyManager, isWrappedEkPresent);

        // The wrapped path is tried only when isWrappedEkPresent is true, and it succeeds when
        // storage slot 2 equals this token's non-empty wrapped ep1.
        return eq ? eq : !isWrappedEkPresent ? false :
                keyManager.getStorage().getWrappedMk(2).equals(wrappedEp1) && !TextUtils.isEmpty(wrappedEp1);
    }


    @Override
    public boolean isUsable()
    {
        boolean eq = false;
        // rs1, both wrapped strings and dkSalt together make the token usable; pzleBox is not
        // required here. Otherwise the parent's check decides.
        if (!ArrayUtils.isEmptyBytes(rs1) &&
                !TextUtils.isEmpty(wrappedEp1) &&
                !TextUtils.isEmpty(wrappedEp2) &&
                !ArrayUtils.isEmptyBytes(dkSalt))
            eq = true;

        if (!eq)
            eq = super.isUsable();

        return eq;
    }

    @Override
    public String toString()
    {
        return "wrapped ep1: " + wrappedEp1 + "-length: " + textLength(wrappedEp1)
                + "\nwrapped ep2 : " + wrappedEp2 + "-length: " + textLength(wrappedEp2) + "\n"
                + " encrypted ep1 " + ep1 + "-length: " + textLength(ep1)
                + "\n encrypted ep2 " + ep2 + "-length: " + textLength(ep2)
                + "\n pzlebox present:" + !TextUtils.isEmpty(TokenUtil.encodeNoWrap(pzleBox)) + "-length: " + textLength(TokenUtil.encodeNoWrap(pzleBox))
                + "\n dk present:" + !TextUtils.isEmpty(TokenUtil.encodeNoPadding(dkSalt)) + "-length: " + textLength(TokenUtil.encodeNoPadding(dkSalt))
                + "\n rs1 present:" + !TextUtils.isEmpty(TokenUtil.encodeBase64(rs1)) + "-length: " + textLength(TokenUtil.encodeBase64(rs1))
                + "\n Metadata: " + authMetaData;
    }

    @Override
    public Bundle writeToBundle(@NonNull Bundle tokenBundle)
    {
        // ep1_mk and ep2_mk, which the Bundle constructor reads, are not written here.
        tokenBundle.putByteArray(RS1_KEY_NAME, rs1);
        tokenBundle.putLong("ver", userId);
        tokenBundle.putByteArray(MK_SALT_KEY_NAME, dkSalt);
        tokenBundle.putByteArray(PB_SALT_KEY_NAME, pzleBox);
        tokenBundle.putString("auth_type", getMetadataString());
        tokenBundle.putString("ep1_wrapped_mk", wrappedEp1);
        tokenBundle.putString("ep2_wrapped_mk", wrappedEp2);
        // Stores the raw version field, not getVersion(), so the bit for wrapped ep1 is not
        // persisted; getVersion works it out again from wrapped ep1 after reading. It is written
        // as a string because the constructor parses tk_ver with Integer.parseInt.
        tokenBundle.putString("tk_ver", Integer.toString(version));

        return super.writeToBundle(tokenBundle);
    }

}
