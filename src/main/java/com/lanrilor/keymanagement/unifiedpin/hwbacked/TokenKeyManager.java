/*
 * Declares the key operations the token code relies on. In the rotation tasks, isEp1Valid decides
 * between generateToken, which takes the passcode, and createTokenBundle, which does not. Both
 * return a bundle that is read for token_key and escrow_key, and getStorage supplies the
 * TokenStorage whose fields getLatestToken copies.
 */
package com.lanrilor.keymanagement.unifiedpin.hwbacked;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.lanrilor.login.ui.jsonmodel.AuthMetaData;

public interface TokenKeyManager {

    boolean isUnlocked();

    byte[] mixKeys(byte[] ep1Key, byte[] ks2Key);

    byte[] wrapKey(@NonNull byte[] toWrap);

    byte[] unwrapKey(@NonNull byte[] toUnwrap);

    Bundle generateToken(@NonNull byte[] bytes, @NonNull byte[] passcodeArr, AuthMetaData authMetaData, boolean storeEscrow);

    Bundle createTokenBundle(final byte[] wrappedKey, AuthMetaData authMetaData, final boolean storeEscrow);

    byte[] deriveFromPassword(@NonNull String passcode, @NonNull UnifiedPinToken token);

    byte[] getDeviceKey();

    boolean verifyCredentials(byte[] raw, String username, String password);

    byte[] getEscrowKey(@NonNull UnifiedPinToken token);

    void storeToken(@NonNull UnifiedPinToken token);

    void clear();

    @WorkerThread
    void setEncryptionEnabled(boolean encrypted);

    boolean isEp1Valid();

    byte[] encrypt(byte[] toEncrypt);

    byte[] decrypt(byte[] toDecrypt);

    String encodeKey(byte[] key, byte[] mk, byte[] salt);

    String hashKey(byte[] mk, byte[] salt);

    String hashToString(byte[] mk, byte[] salt);

    /**
     * PinRotationTask compares this result with the passcode byte for byte to decide whether the
     * escrow is already current.
     */
    byte[] getCurrentKey(@NonNull UnifiedPinToken token);

    TokenStorage getStorage();

    byte[] getBackupKey(UnifiedPinToken token);

}
