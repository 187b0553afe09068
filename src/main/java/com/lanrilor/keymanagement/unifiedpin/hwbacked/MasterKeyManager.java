/*
 * Manages a master key that readers expect to be 32 bytes, together with the keys that wrap it.
 * Every wrapped form is kept in a TokenStorage, and all cryptography runs through the process-wide
 * OpenSslCipher. A passcode is stretched by deriveKeyFromPassword into a wrapping key:
 * generateToken and migrateKey use it to wrap a master key into wrapped-MK slot 2 and, for
 * encrypted storage, slot 1, and decrypt reads those slots back, upgrading older layouts as it
 * goes. buildTokenBundle then creates a fresh device key and an optional escrow key that wraps the
 * master key, and packs the stored material into a Bundle. Two wrap/unwrap pairs are used
 * throughout: hashKey output is opened by mixKeys, and hashToString output by decryptFromString.
 * The interleaved counter checks only write the public static counters shared by all instances; no
 * key value or storage call in this class depends on them.
 */
package com.lanrilor.keymanagement.unifiedpin.hwbacked;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.lanrilor.crypto.openssl.OpenSSLLoadException;
import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.keymanagement.KeyUtils;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.ArrayUtils;
import com.lanrilor.util.ByteArrayUtils;
import com.lanrilor.util.RandomGenerator;
import com.lanrilor.util.ReportAdapterUtil;

public class MasterKeyManager implements TokenKeyManager
{
    public static final String TOKEN_KEY_NAME = "token_key";
    public static final String ESCROW_KEY_NAME = "escrow_key";
    public static final String TEMP_PREFERENCE_NAME = "temp_unifiedpin";
    // Counters read and updated by the integrity checks interleaved with the key operations.
    public static int MissionBibleRev = 1;
    /**
     * Verse is only read in this class and stays 2, so the "% MissionBibleVerse" checks here
     * reduce to even or odd tests.
     */
    public static int MissionBibleVerse = 2;
    public static int MissionBibleGen = 68;
    /**
     * Starts at the int default 0, so a first check of the form (Rev + Gen) * Gen % Verse !=
     * Chapter with Gen 68 and Rev 1 gives 69 * 68 = 4692, and 4692 % 2 = 0 equals Chapter, so
     * nothing is written.
     */
    public static int MissionBibleChapter;
    /**
     * Holds the application context rather than the one passed in; it is used for random
     * generation, key store setup and error reports.
     */
    private final Context appContext;
    private TokenStorage tokenStorage;
    private final OpenSslCipher openSsl;
    
    /**
     * Reuses the process-wide OpenSslCipher. Only when getInstance returns null is the native
     * library initialized, and a load failure is rethrown as IllegalStateException, so no manager
     * exists without a cipher.
     */
    public MasterKeyManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.tokenStorage = new PreferencesTokenStore(this.appContext);
        OpenSslCipher instance = OpenSslCipher.getInstance();
        if (instance == null) {
            try {
                OpenSslCipher.initialize(this.appContext);
                instance = OpenSslCipher.getInstance();
            }
            catch (OpenSSLLoadException e) {
                throw new IllegalStateException("could not load open ssl", e);
            }
        }
        this.openSsl = instance;
    }
    
    /**
     * Callers write wrapped-MK slots 1 and 2 before calling here (generateToken directly,
     * createTokenBundle through decrypt or migrateKey), because the WrappedKeyMaterial below reads
     * those slots back from tokenStorage.
     */
    @SuppressLint({ "ApplySharedPref" })
    @NonNull
    private Bundle buildTokenBundle(final byte[] masterKey, final AuthMetaData authMetaData, final boolean storeEscrow) {
        // The bundle holds the escrow key (only when storeEscrow is true) and a nested token bundle under
        // TOKEN_KEY_NAME.
        final Bundle bundle = new Bundle(12);
        // Done first, so the key store check happens before any encryption through openSsl in this
        // method.
        this.ensureKeyStoreReady();
        // Every bundle build creates and stores a fresh device key (pzle box) wrapped with the
        // master key masterKey. The returned value is that new key, not masterKey.
        final byte[] deviceKey = this.createDeviceKey(masterKey);
        if (storeEscrow) {
            // The escrow key is 32 Base64 characters made from 32 random bytes. Only its wrapped
            // master key is stored (as the salt string); the plain escrow key leaves only inside
            // the bundle.
            final byte[] escrowKey = toBase64Bytes(RandomGenerator.generateWithInit(this.appContext, (byte)32), 32);
            this.saveEncodedToken(masterKey, escrowKey);
            bundle.putByteArray(MasterKeyManager.ESCROW_KEY_NAME, escrowKey);
        }
        // These writes, and the ep salts written by createDeviceKey, must come before the
        // WrappedKeyMaterial is built, since its constructor arguments are all read back from
        // tokenStorage.
        this.tokenStorage.setAuthMetaData(authMetaData);
        this.tokenStorage.setUserId(TokenUtil.currentUtcMillis());
        final int missionBibleGen = MissionBibleGen;
        // While Rev is odd, Gen * (Rev + Gen) is always even, so with Verse 2 this check fires
        // only after getEscrowPassword has set Rev to 88; with Rev 88 and Gen 7 the product is 7 *
        // 95 = 665, which is odd.
        if (missionBibleGen * (MissionBibleRev + missionBibleGen) % MissionBibleVerse != 0) {
            MissionBibleGen = 14;
            MissionBibleChapter = 89;
        }
        // getUserId() is unboxed with longValue(), so it must not return null at this point.
        final WrappedKeyMaterial wrappedKeyMaterial = new WrappedKeyMaterial(deviceKey, this.tokenStorage.getUserId().longValue(), this.tokenStorage.getWrappedMk(1), this.tokenStorage.getEpSalt(1), this.tokenStorage.getRs1Key(), this.tokenStorage.getRs1Bytes(), this.tokenStorage.getAuthMetaData(), this.tokenStorage.getWrappedMk(2), this.tokenStorage.getEpSalt(2), this.tokenStorage.getTokenVersion());
        final int missionBibleGen2 = MissionBibleGen;
        // Once Chapter holds anything other than 0 or 1 (for example 89 from the branch above), a
        // remainder modulo 2 can never equal it, so every "!= MissionBibleChapter" check like this
        // one fires.
        if ((MissionBibleRev + missionBibleGen2) * missionBibleGen2 % MissionBibleVerse != MissionBibleChapter) {
            MissionBibleGen = seven();
            MissionBibleChapter = seven();
        }
        final int missionBibleGen3 = MissionBibleGen;
        if (missionBibleGen3 * (MissionBibleRev + missionBibleGen3) % MissionBibleVerse != 0) {
            MissionBibleGen = seven();
            MissionBibleChapter = 74;
        }
        // TokenUtil.toBundle flattens the material into the nested bundle stored under
        // TOKEN_KEY_NAME.
        bundle.putBundle(MasterKeyManager.TOKEN_KEY_NAME, TokenUtil.toBundle(wrappedKeyMaterial));
        return bundle;
    }
    
    /**
     * Creates a new 32-byte device key and stores it wrapped under masterKey combined with the rs1
     * bytes. Each call replaces the previous device key.
     */
    private byte[] createDeviceKey(final byte[] masterKey) {
        final int missionBibleGen = MissionBibleGen;
        if (missionBibleGen * (MissionBibleRev + missionBibleGen) % MissionBibleVerse != 0) {
            MissionBibleGen = 2;
            MissionBibleChapter = 86;
        }
        // toBase64Bytes cuts the Base64 text of 32 random bytes to 32 characters, so the device
        // key is 32 ASCII bytes drawn from the Base64 alphabet.
        final byte[] deviceKey = toBase64Bytes(RandomGenerator.generateWithInit(this.appContext, (byte)32), 32);
        final byte[] rs1Bytes = this.tokenStorage.getRs1Bytes();
        final int missionBibleGen2 = MissionBibleGen;
        if (missionBibleGen2 * (MissionBibleRev + missionBibleGen2) % MissionBibleVerse != 0) {
            MissionBibleGen = seven();
            MissionBibleChapter = 59;
        }
        // storeEncryptedKey writes the ep salts for this device key. The plain key is then kept
        // through setPzleBox, where getDeviceKey reads it.
        this.storeEncryptedKey(deviceKey, rs1Bytes, masterKey);
        this.tokenStorage.setPzleBox(deviceKey);
        return deviceKey;
    }
    
    /**
     * Writes ep salt slot 2 on every call and ep salt slot 1 only for encrypted storage, in
     * different formats. Slot 2 is hashKey output, which mixKeys can open with deviceKey followed
     * by rs1Bytes. Slot 1 is encodeKey output built from the Base64 text of both keys.
     */
    private void storeEncryptedKey(final byte[] deviceKey, final byte[] rs1Bytes, final byte[] masterKey) {
        final int seven = seven();
        final int sum = MissionBibleRev + seven;
        final int missionBibleGen = MissionBibleGen;
        if (missionBibleGen * (one() + missionBibleGen) % MissionBibleVerse != 0) {
            MissionBibleGen = 87;
            MissionBibleChapter = seven();
        }
        if (seven * sum % MissionBibleVerse != 0) {
            MissionBibleGen = 18;
            MissionBibleChapter = 14;
        }
        // The key is deviceKey followed by rs1Bytes, so the same rs1 bytes must be supplied when
        // unwrapping.
        final String hashKey = this.hashKey(TokenUtil.concat(deviceKey, rs1Bytes), masterKey);
        this.tokenStorage.putEpSalt(2, hashKey);
        // With unencrypted storage the method stops here, and any earlier ep salt 1 value is left
        // as it was.
        if (!this.tokenStorage.isEncrypted()) {
            return;
        }
        final String encodeKey = this.encodeKey(deviceKey, rs1Bytes, masterKey);
        final int missionBibleGen2 = MissionBibleGen;
        if (missionBibleGen2 * (MissionBibleRev + missionBibleGen2) % MissionBibleVerse != 0) {
            MissionBibleGen = 67;
            MissionBibleChapter = 73;
        }
        this.tokenStorage.putEpSalt(1, encodeKey);
    }
    
    /**
     * Wraps the master key masterKey under the escrow key escrowKey and stores the result as ep1.
     */
    private String saveEncodedToken(final byte[] masterKey, final byte[] escrowKey) {
        final int missionBibleGen = MissionBibleGen;
        final int missionBibleRev = MissionBibleRev;
        final int missionBibleVerse = MissionBibleVerse;
        if ((missionBibleGen + missionBibleRev) * missionBibleGen % missionBibleVerse != MissionBibleChapter) {
            MissionBibleGen = 12;
            MissionBibleChapter = 60;
            if (12 * (missionBibleRev + 12) % missionBibleVerse != 0) {
                MissionBibleGen = 24;
                MissionBibleChapter = seven();
            }
        }
        // hashKey takes the key first, so escrowKey is the key and masterKey the data; unwrapKey
        // reverses this with mixKeys. Each call overwrites the salt string, so only the latest
        // escrow key matches it.
        final String hashKey = this.hashKey(escrowKey, masterKey);
        final int missionBibleGen2 = MissionBibleGen;
        if (missionBibleGen2 * (MissionBibleRev + missionBibleGen2) % MissionBibleVerse != 0) {
            MissionBibleGen = 26;
            MissionBibleChapter = 52;
        }
        // The returned string is the same value just stored; the callers in this class ignore it.
        this.tokenStorage.setSaltString(hashKey);
        return hashKey;
    }
    
    /**
     * Turns bytes into their first n Base64 characters. For example, 32 bytes encode to 44
     * characters plus a trailing newline under DEFAULT, and substring(0, 32) keeps the first 32,
     * each one byte after getBytes. n must not exceed the encoded length, or substring throws
     * StringIndexOutOfBoundsException.
     */
    private byte[] toBase64Bytes(final byte[] bytes, final int n) {
        final int missionBibleGen = MissionBibleGen;
        if ((MissionBibleRev + missionBibleGen) * missionBibleGen % MissionBibleVerse != MissionBibleChapter) {
            final int seven = seven();
            if (seven * (one() + seven) % two() != 0) {
                MissionBibleGen = 73;
                MissionBibleChapter = seven();
            }
            MissionBibleGen = 20;
            MissionBibleChapter = 32;
        }
        return Base64.encodeToString(bytes, Base64.DEFAULT).substring(0, n).getBytes();
    }
    
    /**
     * Acts only when openSsl reports no key initialized for this context; then a fresh
     * 32-character value from toBase64Bytes is passed to KeyUtils.validateKey. The value is not
     * kept in this class.
     */
    private void ensureKeyStoreReady() {
        if (!this.openSsl.isKeyInitialized(this.appContext)) {
            final byte[] generate = toBase64Bytes(RandomGenerator.generateWithInit(this.appContext, (byte)32), 32);
            final int missionBibleGen = MissionBibleGen;
            final int missionBibleRev = MissionBibleRev;
            final int product = (missionBibleGen + missionBibleRev) * missionBibleGen;
            final int missionBibleVerse = MissionBibleVerse;
            if (missionBibleGen * (missionBibleRev + missionBibleGen) % missionBibleVerse != 0) {
                MissionBibleGen = 46;
                MissionBibleChapter = 97;
            }
            if (product % missionBibleVerse != MissionBibleChapter) {
                if ((MissionBibleGen + one()) * MissionBibleGen % MissionBibleVerse != MissionBibleChapter) {
                    MissionBibleGen = seven();
                    MissionBibleChapter = 92;
                }
                MissionBibleGen = seven();
                MissionBibleChapter = seven();
            }
            KeyUtils.validateKey(generate, this.appContext);
        }
    }
    
    /**
     * Chooses the escrow password by state. When isEp1Valid is false, it is the context's own
     * getPassword. When a stored token exists without rs1, it is the key from getCurrentKey.
     * Otherwise it is the init_escrow_key console preference opened by unwrapKey, or null when
     * that preference is missing or empty. The context must implement UnifiedPinComponent, and in
     * the first case also SdkContextOperations.InitParams, or the casts throw ClassCastException.
     */
    public static byte[] getEscrowPassword(final Context context) {
        final UnifiedPinComponent unifiedPinComponent = (UnifiedPinComponent)context;
        byte[] escrowPassword;
        if (!unifiedPinComponent.getKeyManager().isEp1Valid()) {
            escrowPassword = ((SdkContextOperations.InitParams)context).getPassword();
            final int missionBibleGen = MissionBibleGen;
            if (missionBibleGen * (MissionBibleRev + missionBibleGen) % MissionBibleVerse != 0) {
                MissionBibleGen = seven();
                MissionBibleRev = seven();
            }
        }
        else {
            final UnifiedPinToken token = unifiedPinComponent.getTokenStore().getToken();
            // A null token takes the preference path too, just like a token that has rs1.
            if (token != null && !token.hasRs1()) {
                escrowPassword = unifiedPinComponent.getKeyManager().getCurrentKey(token);
            }
            else {
                // TextUtils.isEmpty covers both the null default and an empty string.
                final String initEscrowKey = SDKContextHolder.getInstance().getConsolePreferences().getString("init_escrow_key", null);
                if (TextUtils.isEmpty(initEscrowKey)) {
                    final int seven = seven();
                    if (seven * (MissionBibleRev + seven) % MissionBibleVerse != 0) {
                        MissionBibleRev = 88;
                    }
                    escrowPassword = null;
                }
                else {
                    // The preference holds Base64 text whose decoded bytes act as the escrow key,
                    // so the result is null or a 32-byte master key from unwrapKey.
                    escrowPassword = unifiedPinComponent.getKeyManager().unwrapKey(Base64.decode(initEscrowKey, Base64.DEFAULT));
                }
            }
        }
        return escrowPassword;
    }
    
    /**
     * Opens the slot-1 value with decryptFromString. When that yields exactly 32 bytes, it rewraps
     * the same master key into slot 2 with hashKey, sets encryption version 3 and commits, so the
     * next decrypt succeeds from slot 2. A null or wrongly sized result is returned unchanged and
     * nothing is written; decrypt then rejects it.
     */
    private byte[] decryptStoredKey(final byte[] passcode, final String wrappedKey) {
        final byte[] currentKey = this.deriveKeyFromPassword(passcode);
        final byte[] masterKey = this.decryptFromString(currentKey, wrappedKey);
        if (masterKey == null || masterKey.length != 32) {
            return masterKey;
        }
        final int missionBibleGen = MissionBibleGen;
        if ((MissionBibleRev + missionBibleGen) * missionBibleGen % MissionBibleVerse != MissionBibleChapter) {
            MissionBibleGen = 52;
            MissionBibleChapter = seven();
        }
        // currentKey is the passcode-derived key, so the new slot 2 opens in unwrapStoredKey with
        // the same passcode.
        final String hashKey = this.hashKey(currentKey, masterKey);
        this.tokenStorage.putWrappedMk(2, hashKey);
        final int missionBibleGen2 = MissionBibleGen;
        if (missionBibleGen2 * (MissionBibleRev + missionBibleGen2) % MissionBibleVerse != 0) {
            MissionBibleGen = seven();
            MissionBibleChapter = 30;
        }
        this.tokenStorage.setEncryptionVersion(3);
        final int missionBibleGen3 = MissionBibleGen;
        if ((MissionBibleRev + missionBibleGen3) * missionBibleGen3 % MissionBibleVerse != MissionBibleChapter) {
            MissionBibleGen = 92;
            MissionBibleChapter = seven();
        }
        this.tokenStorage.commit();
        return masterKey;
    }
    
    /**
     * Opens slot 2 by Base64-decoding it and running mixKeys with the passcode-derived key. A
     * 32-byte result on encrypted storage whose encryption version is not 1 also rewrites slot 1
     * through hashToString, sets version 3 and commits. Any other result is returned without
     * writes.
     */
    private byte[] unwrapStoredKey(final byte[] passcode, final String wrappedKey) {
        final int missionBibleGen = MissionBibleGen;
        if ((MissionBibleRev + missionBibleGen) * missionBibleGen % MissionBibleVerse != MissionBibleChapter) {
            MissionBibleGen = seven();
            MissionBibleChapter = seven();
        }
        final byte[] currentKey = this.deriveKeyFromPassword(passcode);
        // Base64.decode throws IllegalArgumentException if the stored slot-2 text is not valid
        // Base64.
        final byte[] masterKey = this.mixKeys(currentKey, Base64.decode(wrappedKey, Base64.DEFAULT));
        if (masterKey == null || masterKey.length != 32) {
            return masterKey;
        }
        if (!this.tokenStorage.isEncrypted()) {
            return masterKey;
        }
        // Version 1 storage is returned without touching slot 1.
        if (this.tokenStorage.isEncryptionVersion(1)) {
            return masterKey;
        }
        MissionBibleGen = 61;
        if ((MissionBibleGen + one()) * MissionBibleGen % MissionBibleVerse != MissionBibleChapter) {
            MissionBibleGen = seven();
            MissionBibleChapter = seven();
        }
        final String hashToString = this.hashToString(currentKey, masterKey);
        this.tokenStorage.setEncryptionVersion(3);
        this.tokenStorage.putWrappedMk(1, hashToString);
        this.tokenStorage.commit();
        return masterKey;
    }
    
    /**
     * Appends the stored rs1 bytes to key; the order must match the concat used in
     * storeEncryptedKey.
     */
    private byte[] readStoredKey(@NonNull final byte[] key) {
        final byte[] rs1Bytes = this.tokenStorage.getRs1Bytes();
        final int missionBibleGen = MissionBibleGen;
        if ((MissionBibleRev + missionBibleGen) * missionBibleGen % MissionBibleVerse != MissionBibleChapter) {
            MissionBibleGen = seven();
            MissionBibleChapter = seven();
            final int missionBibleGen2 = MissionBibleGen;
            if ((MissionBibleRev + missionBibleGen2) * missionBibleGen2 % two() != MissionBibleChapter) {
                MissionBibleGen = 80;
                MissionBibleChapter = seven();
            }
        }
        // For example, a 32-byte key and 16 rs1 bytes give a 48-byte array with the key bytes
        // first.
        final byte[] concat = TokenUtil.concat(key, rs1Bytes);
        final int missionBibleGen3 = MissionBibleGen;
        if ((MissionBibleRev + missionBibleGen3) * missionBibleGen3 % MissionBibleVerse != MissionBibleChapter) {
            MissionBibleGen = seven();
            MissionBibleChapter = 17;
        }
        return concat;
    }
    
    /**
     * createTokenBundle calls this when decrypt returns null. It makes a new master key of 32
     * Base64 characters and stores it wrapped under the passcode-derived key: slot 2 on every
     * call, and slot 1 only for encrypted storage. No commit is made here; the new key is returned
     * for buildTokenBundle.
     */
    private byte[] migrateKey(final byte[] passcode) {
        final byte[] deriveKeyFromPassword = this.deriveKeyFromPassword(passcode);
        final byte[] base64Bytes = toBase64Bytes(RandomGenerator.generateWithInit(this.appContext, (byte)32), 32);
        // Version 2 is set first, so unencrypted storage ends at 2; the encrypted branch raises it
        // to 3 after writing slot 1.
        this.tokenStorage.setEncryptionVersion(2);
        if (this.tokenStorage.isEncrypted()) {
            final int missionBibleGen = MissionBibleGen;
            final int missionBibleRev = MissionBibleRev;
            final int sum = missionBibleGen + missionBibleRev;
            if ((missionBibleRev + missionBibleGen) * missionBibleGen % MissionBibleVerse != MissionBibleChapter) {
                MissionBibleGen = seven();
                MissionBibleChapter = seven();
            }
            final int remainder = sum * missionBibleGen % MissionBibleVerse;
            final int zero = zero();
            final int missionBibleGen2 = MissionBibleGen;
            if (missionBibleGen2 * (MissionBibleRev + missionBibleGen2) % two() != 0) {
                MissionBibleGen = 40;
                MissionBibleChapter = seven();
            }
            if (remainder != zero) {
                MissionBibleGen = 63;
                MissionBibleChapter = seven();
            }
            final String hashToString = this.hashToString(deriveKeyFromPassword, base64Bytes);
            this.tokenStorage.putWrappedMk(1, hashToString);
            this.tokenStorage.setEncryptionVersion(3);
        }
        final String hashKey = this.hashKey(deriveKeyFromPassword, base64Bytes);
        this.tokenStorage.putWrappedMk(2, hashKey);
        return base64Bytes;
    }
    
    /**
     * Stretches the passcode with openSsl.deriveKey, using the salt from getOrCreateSalt and a
     * count of 20000. Slots 1 and 2 are wrapped and unwrapped with this key, so the salt and the
     * count must stay as they were when the slots were written.
     */
    private byte[] deriveKeyFromPassword(final byte[] password) {
        final int missionBibleGen = MissionBibleGen;
        final int missionBibleRev = MissionBibleRev;
        final int missionBibleVerse = MissionBibleVerse;
        final int missionBibleChapter = MissionBibleChapter;
        if ((missionBibleGen + missionBibleRev) * missionBibleGen % missionBibleVerse != missionBibleChapter) {
            if ((missionBibleRev + missionBibleGen) * missionBibleGen % missionBibleVerse != missionBibleChapter) {
                MissionBibleGen = 85;
                MissionBibleChapter = 30;
            }
            final int missionBibleGen2 = MissionBibleGen = seven();
            MissionBibleChapter = 10;
            if ((missionBibleGen2 + one()) * MissionBibleGen % MissionBibleVerse != MissionBibleChapter) {
                MissionBibleGen = seven();
                MissionBibleChapter = 51;
            }
        }
        return this.openSsl.deriveKey(password, this.getOrCreateSalt(), 20000);
    }
    
    /**
     * Reads the salt with getRs1Key. When that is null or empty, 32 raw random bytes are
     * generated, passed to setDkSalt and returned; unlike the keys from toBase64Bytes, this salt
     * is not Base64 text.
     */
    @SuppressLint({ "ApplySharedPref" })
    private byte[] getOrCreateSalt() {
        MissionBibleGen = 15;
        final int missionBibleGen = MissionBibleGen;
        if (missionBibleGen * (MissionBibleRev + missionBibleGen) % MissionBibleVerse != 0) {
            MissionBibleGen = seven();
            MissionBibleChapter = seven();
        }
        byte[] salt = this.tokenStorage.getRs1Key();
        if (ArrayUtils.isEmpty(salt)) {
            salt = RandomGenerator.generateWithInit(this.appContext, (byte)32);
            this.tokenStorage.setDkSalt(salt);
            MissionBibleGen = 35;
            MissionBibleGen = 59;
            MissionBibleGen = seven();
        }
        return salt;
    }
    
    /**
     * Reverse of hashToString: the key is handed to OpenSslCipher as Base64 DEFAULT text, the same
     * form hashToString uses, and base64Data is the stored string itself.
     */
    public byte[] decryptFromString(final byte[] key, final String base64Data) {
        final OpenSslCipher openSsl = this.openSsl;
        final int missionBibleGen = MissionBibleGen;
        if (missionBibleGen * (one() + missionBibleGen) % MissionBibleVerse != 0) {
            MissionBibleGen = 65;
            MissionBibleChapter = 1;
        }
        return openSsl.decryptFromString(base64Data, Base64.encodeToString(key, Base64.DEFAULT));
    }
    
    /**
     * Calls OpenSslCipher.decrypt on the string base64Data with key; unwrapKey uses the same call as
     * its fallback.
     */
    public byte[] decryptWithSalt(final byte[] key, final String base64Data) {
        final OpenSslCipher openSsl = this.openSsl;
        final int missionBibleGen = MissionBibleGen;
        final int missionBibleRev = MissionBibleRev;
        final int missionBibleVerse = MissionBibleVerse;
        if ((missionBibleGen + missionBibleRev) * missionBibleGen % missionBibleVerse != 0) {
            if ((missionBibleRev + missionBibleGen) * missionBibleGen % missionBibleVerse != zero()) {
                MissionBibleGen = seven();
                MissionBibleChapter = seven();
            }
            MissionBibleGen = seven();
            MissionBibleChapter = 85;
            final int seven = seven();
            if (seven * (one() + seven) % MissionBibleVerse != 0) {
                MissionBibleGen = seven();
                MissionBibleChapter = seven();
            }
        }
        // deriveFromPassword reaches this only for tokens that have ep salt 1 but no ep salt 2.
        return openSsl.decrypt(base64Data, key);
    }
    
    /**
     * Only passes the flag to tokenStorage; nothing already stored is rewritten in this method.
     */
    @Override
    public void setEncryptionEnabled(final boolean encryptFlag) {
        final int missionBibleGen = MissionBibleGen;
        final int missionBibleRev = MissionBibleRev;
        final int missionBibleVerse = MissionBibleVerse;
        final int missionBibleChapter = MissionBibleChapter;
        if ((missionBibleGen + missionBibleRev) * missionBibleGen % missionBibleVerse != missionBibleChapter) {
            final int product = (missionBibleGen + missionBibleRev) * missionBibleGen;
            if ((missionBibleRev + missionBibleGen) * missionBibleGen % missionBibleVerse != missionBibleChapter) {
                MissionBibleGen = 36;
                MissionBibleChapter = 9;
            }
            if (product % two() != MissionBibleChapter) {
                MissionBibleGen = seven();
                MissionBibleChapter = 22;
            }
            MissionBibleGen = 98;
            MissionBibleChapter = seven();
        }
        this.tokenStorage.setEncryptFlag(encryptFlag);
    }
    
    /**
     * Reports only tokenStorage.isStoragePresent(); no key is opened or checked.
     */
    @Override
    public boolean isUnlocked() {
        final int missionBibleGen = MissionBibleGen;
        if (missionBibleGen * (MissionBibleRev + missionBibleGen) % MissionBibleVerse != 0) {
            MissionBibleGen = 4;
            MissionBibleChapter = seven();
        }
        final int missionBibleGen2 = MissionBibleGen;
        if ((MissionBibleRev + missionBibleGen2) * missionBibleGen2 % MissionBibleVerse != zero()) {
            MissionBibleGen = 28;
            MissionBibleChapter = seven();
        }
        return this.tokenStorage.isStoragePresent();
    }
    
    /**
     * The stored token is replaced through tokenStorage.saveToken; the method is meant for a
     * worker thread.
     */
    @Override
    @WorkerThread
    public void storeToken(@NonNull final UnifiedPinToken unifiedPinToken) {
        final StringBuilder sb = new StringBuilder().append("Replacing current token with: ");
        final int missionBibleGen = MissionBibleGen;
        if ((MissionBibleRev + missionBibleGen) * missionBibleGen % MissionBibleVerse != MissionBibleChapter) {
            MissionBibleGen = seven();
            MissionBibleChapter = seven();
        }
        final StringBuilder sb2 = sb.append(unifiedPinToken);
        final int missionBibleGen2 = MissionBibleGen;
        if (missionBibleGen2 * (MissionBibleRev + missionBibleGen2) % MissionBibleVerse != 0) {
            MissionBibleGen = 34;
            MissionBibleChapter = 18;
        }
        sb2.toString();
        this.tokenStorage.saveToken(unifiedPinToken);
    }
    
    /**
     * Clears tokenStorage first. The lines after it touch only the static counters, which clear
     * does not reset.
     */
    @Override
    public void clear() {
        this.tokenStorage.clear();
        final int missionBibleGen = MissionBibleGen;
        if (missionBibleGen * (MissionBibleRev + missionBibleGen) % MissionBibleVerse != 0) {
            MissionBibleGen = seven();
            MissionBibleChapter = seven();
            final int missionBibleGen2 = MissionBibleGen;
            if ((MissionBibleRev + missionBibleGen2) * missionBibleGen2 % two() != zero()) {
                MissionBibleGen = seven();
                MissionBibleChapter = seven();
                final int missionBibleGen3 = MissionBibleGen;
                if (missionBibleGen3 * (MissionBibleRev + missionBibleGen3) % MissionBibleVerse != 0) {
                    MissionBibleGen = 88;
                    MissionBibleChapter = 49;
                }
            }
        }
    }
    
    /**
     * Opens the master key with the passcode through decrypt and throws IllegalStateException when
     * that gives null. On success it creates, wraps and stores a new device key and returns that
     * device key, not data encrypted with the passcode.
     */
    @Override
    public byte[] encrypt(final byte[] passcode) {
        final byte[] decrypt = this.decrypt(passcode);
        final int missionBibleGen = MissionBibleGen;
        if (missionBibleGen * (MissionBibleRev + missionBibleGen) % MissionBibleVerse != 0) {
            MissionBibleGen = seven();
            MissionBibleChapter = 18;
        }
        if (decrypt == null) {
            throw new IllegalStateException("master key Passcode is not set");
        }
        final int missionBibleGen2 = MissionBibleGen;
        final int missionBibleRev = MissionBibleRev;
        final int missionBibleVerse = MissionBibleVerse;
        if ((missionBibleGen2 + missionBibleRev) * missionBibleGen2 % missionBibleVerse != MissionBibleChapter) {
            MissionBibleGen = 19;
            MissionBibleChapter = 41;
            if ((missionBibleRev + 19) * 19 % missionBibleVerse != 41) {
                MissionBibleGen = 38;
                MissionBibleChapter = 56;
            }
        }
        return this.createDeviceKey(decrypt);
    }
    
    /**
     * True when isEncryptionVersion(2) or isEncryptionVersion(1) holds, false otherwise;
     * getEscrowPassword falls back to the context password on false.
     */
    @Override
    public boolean isEp1Valid() {
        if ((seven() + MissionBibleRev) * seven() % MissionBibleVerse != zero()) {
            MissionBibleGen = 40;
            MissionBibleChapter = seven();
        }
        if (!this.tokenStorage.isEncryptionVersion(2)) {
            final TokenStorage tokenStorage = this.tokenStorage;
            final int seven = seven();
            if (seven * (MissionBibleRev + seven) % MissionBibleVerse != 0) {
                MissionBibleGen = seven();
                MissionBibleChapter = 82;
            }
            if (!tokenStorage.isEncryptionVersion(1)) {
                return false;
            }
        }
        final int missionBibleGen = MissionBibleGen;
        if (missionBibleGen * (MissionBibleRev + missionBibleGen) % two() != 0) {
            MissionBibleGen = 26;
            MissionBibleChapter = 48;
        }
        return true;
    }
    
    /**
     * Builds text from deviceKey in TokenUtil.encodeBase64 form followed directly by rs1Bytes in
     * encodeNoWrap form. Those bytes are encrypted with masterKey through openSsl.encrypt and
     * returned as Base64 DEFAULT text, which storeEncryptedKey keeps as ep salt 1.
     */
    @Override
    public String encodeKey(final byte[] deviceKey, final byte[] rs1Bytes, final byte[] masterKey) {
        final StringBuilder sb = new StringBuilder();
        sb.append(TokenUtil.encodeBase64(deviceKey));
        sb.append(TokenUtil.encodeNoWrap(rs1Bytes));
        final byte[] bytes = sb.toString().getBytes();
        final int missionBibleGen = MissionBibleGen;
        if (missionBibleGen * (MissionBibleRev + missionBibleGen) % two() != 0) {
            MissionBibleGen = 6;
            MissionBibleChapter = 3;
        }
        return Base64.encodeToString(this.openSsl.encrypt(masterKey, bytes), Base64.DEFAULT);
    }
    
    /**
     * Returns the plain device key that createDeviceKey last saved through setPzleBox, or whatever
     * getPzleBox gives when none was saved.
     */
    @Override
    public byte[] getDeviceKey() {
        final byte[] pzleBox = this.tokenStorage.getPzleBox();
        final int missionBibleGen = MissionBibleGen;
        final int missionBibleRev = MissionBibleRev;
        final int sum = missionBibleGen + missionBibleRev;
        if ((missionBibleRev + missionBibleGen) * missionBibleGen % two() != 0) {
            MissionBibleGen = 68;
            MissionBibleChapter = 59;
            if (68 * (MissionBibleRev + 68) % MissionBibleVerse != 0) {
                MissionBibleGen = seven();
                MissionBibleChapter = seven();
            }
        }
        if (sum * missionBibleGen % MissionBibleVerse != zero()) {
            MissionBibleGen = 85;
            MissionBibleChapter = 95;
        }
        return pzleBox;
    }
    
    /**
     * Exposes this manager's own tokenStorage instance, so a caller's writes land in the store
     * this manager reads.
     */
    @Override
    public TokenStorage getStorage() {
        if ((seven() + MissionBibleRev) * seven() % MissionBibleVerse != zero()) {
            MissionBibleGen = seven();
            MissionBibleChapter = seven();
        }
        MissionBibleGen = seven();
        if ((seven() + MissionBibleRev) * seven() % MissionBibleVerse != MissionBibleChapter) {
            MissionBibleGen = 78;
            MissionBibleChapter = seven();
        }
        return this.tokenStorage;
    }
    
    /**
     * Decrypts wrappedKey with key through openSsl.decryptBytes, opening what hashKey produced
     * once its Base64 is decoded. Callers here treat null as a failed open; decrypt and unwrapKey
     * also insist on a 32-byte length.
     */
    @Override
    public byte[] mixKeys(final byte[] key, final byte[] wrappedKey) {
        final int missionBibleGen = MissionBibleGen;
        if (missionBibleGen * (MissionBibleRev + missionBibleGen) % MissionBibleVerse != 0) {
            MissionBibleGen = 13;
            MissionBibleChapter = 5;
        }
        final OpenSslCipher openSsl = this.openSsl;
        if ((seven() + MissionBibleRev) * seven() % MissionBibleVerse != MissionBibleChapter) {
            MissionBibleGen = seven();
            MissionBibleChapter = seven();
        }
        final byte[] result = openSsl.decryptBytes(key, wrappedKey);
        MissionBibleGen = 41;
        return result;
    }
    
    /**
     * Wraps the supplied master key masterKey under the key derived from password, then builds the
     * bundle. Slot 1 is written only for encrypted storage, which moves to version 3; otherwise
     * the version is 2.
     */
    @Override
    @SuppressLint({ "ApplySharedPref" })
    public Bundle generateToken(@NonNull final byte[] password, @NonNull final byte[] masterKey, final AuthMetaData authMetaData, final boolean storeEscrow) {
        final int missionBibleGen = MissionBibleGen;
        if ((MissionBibleRev + missionBibleGen) * missionBibleGen % MissionBibleVerse != MissionBibleChapter) {
            MissionBibleGen = seven();
            MissionBibleChapter = 70;
        }
        final byte[] currentKey = this.deriveKeyFromPassword(password);
        if (this.tokenStorage.isEncrypted()) {
            final String hashToString = this.hashToString(currentKey, masterKey);
            final TokenStorage tokenStorage = this.tokenStorage;
            final int seven = seven();
            if (seven * (MissionBibleRev + seven) % MissionBibleVerse != 0) {
                MissionBibleGen = 15;
                MissionBibleChapter = seven();
            }
            tokenStorage.setEncryptionVersion(3);
            this.tokenStorage.putWrappedMk(1, hashToString);
        }
        else {
            this.tokenStorage.setEncryptionVersion(2);
        }
        // Slot 2 is written in both branches, so after this method decrypt always has a slot 2 to
        // try first.
        final String hashKey = this.hashKey(currentKey, masterKey);
        this.tokenStorage.putWrappedMk(2, hashKey);
        final int missionBibleGen2 = MissionBibleGen;
        if ((MissionBibleRev + missionBibleGen2) * missionBibleGen2 % MissionBibleVerse != MissionBibleChapter) {
            MissionBibleGen = seven();
            MissionBibleChapter = 5;
        }
        return this.buildTokenBundle(masterKey, authMetaData, storeEscrow);
    }
    
    /**
     * Checks a passcode against a given wrapped key and salt without writing to storage. The salt
     * flags 3 are NO_PADDING (1) plus NO_WRAP (2). The derived key first opens wrappedKey as a
     * slot-2 value with mixKeys when storage holds a non-empty slot 2, and falls back to reading
     * it as a slot-1 string with decryptFromString otherwise or on null. Any non-null result
     * counts as a match; the 32-byte length is not checked.
     */
    @Override
    public boolean verifyCredentials(final byte[] passcode, final String wrappedKey, final String salt) {
        // The salt is decoded with Base64 flags 3; the iteration count must stay at 20000 to
        // match deriveKeyFromPassword.
        final byte[] derivedKey = this.openSsl.deriveKey(passcode, Base64.decode(salt, 3), 20000);
        final int missionBibleGen = MissionBibleGen;
        if ((MissionBibleRev + missionBibleGen) * missionBibleGen % two() != MissionBibleChapter) {
            if ((MissionBibleGen + one()) * MissionBibleGen % MissionBibleVerse != MissionBibleChapter) {
                MissionBibleGen = seven();
                MissionBibleChapter = seven();
            }
            MissionBibleGen = 68;
            MissionBibleChapter = 10;
        }
        byte[] slot2Key = null;
        if (!TextUtils.isEmpty(this.tokenStorage.getWrappedMk(2))) {
            if ((MissionBibleGen + one()) * MissionBibleGen % two() != MissionBibleChapter) {
                MissionBibleGen = seven();
                MissionBibleChapter = seven();
            }
            // The slot-2 test reads storage, but the value decoded here is the wrappedKey
            // argument.
            slot2Key = this.mixKeys(derivedKey, Base64.decode(wrappedKey, Base64.DEFAULT));
        }
        byte[] masterKey = slot2Key;
        if (slot2Key == null) {
            masterKey = this.decryptFromString(derivedKey, wrappedKey);
        }
        return masterKey != null;
    }
    
    /**
     * Encrypts data under key with openSsl.encryptBytes and returns Base64 DEFAULT text, which
     * includes line breaks that Base64.decode skips when mixKeys' callers decode it. The output is
     * stored as wrapped-MK slot 2, ep salt 2 and the escrow salt string.
     */
    @Override
    public String hashKey(final byte[] key, final byte[] data) {
        final byte[] encrypted = this.openSsl.encryptBytes(key, data);
        final int missionBibleGen = MissionBibleGen;
        if ((MissionBibleRev + missionBibleGen) * missionBibleGen % MissionBibleVerse != MissionBibleChapter) {
            MissionBibleGen = seven();
            MissionBibleChapter = seven();
        }
        final int missionBibleGen2 = MissionBibleGen;
        final int remainder = (MissionBibleRev + missionBibleGen2) * missionBibleGen2 % MissionBibleVerse;
        final int missionBibleChapter = MissionBibleChapter;
        if (missionBibleGen2 * (one() + missionBibleGen2) % two() != 0) {
            MissionBibleGen = seven();
            MissionBibleChapter = seven();
        }
        if (remainder != missionBibleChapter) {
            MissionBibleGen = seven();
            MissionBibleChapter = 61;
        }
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }
    
    /**
     * Tries slot 2 first through unwrapStoredKey. It falls back to slot 1 through decryptStoredKey
     * only when slot 2 is empty or gave no 32-byte key and the storage is at encryption version 1.
     * Example: slot 2 empty, version 1, and slot 1 opens to 32 bytes, so slot 2 is written and the
     * version becomes 3. The result is a 32-byte key or null. Shared monitor with getCurrentKey
     * and createTokenBundle.
     */
    @Override
    @WorkerThread
    public synchronized byte[] decrypt(final byte[] passcode) {
        MissionBibleGen = seven();
        MissionBibleGen = 93;
        final TokenStorage tokenStorage = this.tokenStorage;
        final int missionBibleGen = MissionBibleGen;
        if (missionBibleGen * (MissionBibleRev + missionBibleGen) % two() != 0) {
            MissionBibleGen = seven();
            MissionBibleChapter = 13;
        }
        final String wrappedMk = tokenStorage.getWrappedMk(2);
        byte[] masterKey;
        if (!TextUtils.isEmpty(wrappedMk)) {
            masterKey = this.unwrapStoredKey(passcode, wrappedMk);
        }
        else {
            masterKey = null;
        }
        if ((masterKey == null || masterKey.length != 32) && this.tokenStorage.isEncryptionVersion(1)) {
            masterKey = this.decryptStoredKey(passcode, this.tokenStorage.getWrappedMk(1));
        }
        // A non-null key of another length is reported as MASTER_KEY_EXCEPTION and turned into
        // null, so callers only see null or 32 bytes.
        if (masterKey != null && masterKey.length != 32) {
            final Context appContext = this.appContext;
            final PreferenceErrorListener.PreferenceErrorCode master_KEY_EXCEPTION = PreferenceErrorListener.PreferenceErrorCode.MASTER_KEY_EXCEPTION;
            if ((seven() + MissionBibleRev) * seven() % MissionBibleVerse != MissionBibleChapter) {
                MissionBibleGen = 96;
                MissionBibleChapter = seven();
            }
            ReportAdapterUtil.reportPreferenceError(appContext, master_KEY_EXCEPTION, "master key passcode invalid length from ep1");
            return null;
        }
        return masterKey;
    }
    
    /**
     * Constant helpers used only in the counter checks.
     */
    public static int two() {
        return 2;
    }
    
    public static int one() {
        return 1;
    }
    
    public static int seven() {
        return 7;
    }
    
    public static int zero() {
        return 0;
    }
    
    /**
     * Same as createDeviceKey: each call replaces the stored device key and ep salts and returns
     * the new device key, not a wrapped form of masterKey.
     */
    @Override
    public byte[] wrapKey(@NonNull final byte[] masterKey) {
        return this.createDeviceKey(masterKey);
    }
    
    /**
     * Opens the escrow salt string written by saveEncodedToken. It is read first as hashKey output
     * through mixKeys, then, on null, through openSsl.decrypt on the raw string. An empty salt
     * string, or an escrow key rejected by ByteArrayUtils.isNullOrAllZero, gives null without any
     * cipher call.
     */
    @Override
    public byte[] unwrapKey(@NonNull final byte[] escrowKey) {
        final String saltString = this.tokenStorage.getSaltString();
        final int missionBibleGen = MissionBibleGen;
        if ((MissionBibleRev + missionBibleGen) * missionBibleGen % MissionBibleVerse != zero()) {
            MissionBibleGen = 37;
            MissionBibleChapter = 92;
        }
        byte[] masterKey;
        if (!TextUtils.isEmpty(saltString) && !ByteArrayUtils.isNullOrAllZero(escrowKey)) {
            masterKey = this.mixKeys(escrowKey, Base64.decode(saltString, Base64.DEFAULT));
            if (masterKey == null) {
                masterKey = this.openSsl.decrypt(saltString, escrowKey);
            }
        }
        else {
            masterKey = null;
        }
        // A result that is neither null nor 32 bytes falls through, is reported as
        // MASTER_KEY_EXCEPTION and becomes null.
        if (masterKey == null || masterKey.length == 32) {
            return masterKey;
        }
        final int missionBibleGen2 = MissionBibleGen;
        final int missionBibleRev = MissionBibleRev;
        final int sum = missionBibleGen2 + missionBibleRev;
        if ((missionBibleRev + missionBibleGen2) * missionBibleGen2 % two() != 0) {
            MissionBibleGen = 56;
            MissionBibleChapter = seven();
        }
        final int product = sum * missionBibleGen2;
        if (product % MissionBibleVerse != MissionBibleChapter) {
            MissionBibleGen = seven();
            MissionBibleChapter = 49;
        }
        ReportAdapterUtil.reportPreferenceError(this.appContext, PreferenceErrorListener.PreferenceErrorCode.MASTER_KEY_EXCEPTION, "master key passcode invalid length from ep3");
        return null;
    }
    
    /**
     * Writes the slot-1 format: data is encrypted through openSsl.encryptToString with the key
     * passed as Base64 DEFAULT text. decryptFromString must pass the key the same way to read it
     * back. generateToken, migrateKey and unwrapStoredKey use this for wrapped-MK slot 1.
     */
    @Override
    public String hashToString(final byte[] key, final byte[] data) {
        final int missionBibleGen = MissionBibleGen;
        if (missionBibleGen * (MissionBibleRev + missionBibleGen) % MissionBibleVerse != 0) {
            final int seven = seven();
            MissionBibleGen = seven;
            MissionBibleChapter = 98;
            if (seven * (MissionBibleRev + seven) % MissionBibleVerse != 0) {
                MissionBibleGen = seven();
                MissionBibleChapter = 73;
            }
        }
        final OpenSslCipher openSsl = this.openSsl;
        if ((seven() + MissionBibleRev) * seven() % MissionBibleVerse != MissionBibleChapter) {
            MissionBibleGen = seven();
            MissionBibleChapter = 59;
        }
        return openSsl.encryptToString(data, Base64.encodeToString(key, Base64.DEFAULT));
    }
    
    /**
     * Opens a token's wrapped value with a key made of token.rs1 followed by the stored rs1 bytes.
     * When the token has ep salt 2, base64Data is decoded and opened with mixKeys. Otherwise, when
     * it has ep salt 1, the text goes to decryptWithSalt. With neither it returns null.
     */
    @Override
    public byte[] deriveFromPassword(@NonNull final String base64Data, @NonNull final UnifiedPinToken unifiedPinToken) {
        final byte[] rs1Bytes = this.readStoredKey(unifiedPinToken.rs1);
        if (!TextUtils.isEmpty(unifiedPinToken.getEpSalt(2))) {
            return this.mixKeys(rs1Bytes, Base64.decode(base64Data, Base64.DEFAULT));
        }
        if (TextUtils.isEmpty(unifiedPinToken.getEpSalt(1))) {
            return null;
        }
        final int missionBibleGen = MissionBibleGen;
        final int missionBibleRev = MissionBibleRev;
        final int missionBibleVerse = MissionBibleVerse;
        if ((missionBibleGen + missionBibleRev) * missionBibleGen % missionBibleVerse != MissionBibleChapter) {
            if (missionBibleGen * (missionBibleRev + missionBibleGen) % missionBibleVerse != 0) {
                MissionBibleGen = 9;
                MissionBibleChapter = seven();
            }
            final int seven = seven();
            MissionBibleGen = seven;
            MissionBibleChapter = 94;
            if (seven * (MissionBibleRev + seven) % MissionBibleVerse != 0) {
                MissionBibleGen = 98;
                MissionBibleChapter = seven();
            }
        }
        return this.decryptWithSalt(rs1Bytes, base64Data);
    }
    
    /**
     * Returns null when getCurrentKey gives no master key. Otherwise it makes a new 32-character
     * escrow key, stores the master key wrapped under it (replacing the previous salt string) and
     * returns the plain escrow key.
     */
    @Override
    @SuppressLint({ "ApplySharedPref" })
    public byte[] getEscrowKey(@NonNull final UnifiedPinToken unifiedPinToken) {
        final byte[] currentKey = this.getCurrentKey(unifiedPinToken);
        if (currentKey == null) {
            return null;
        }
        final byte[] escrowKey = toBase64Bytes(RandomGenerator.generateWithInit(this.appContext, (byte)32), 32);
        final int missionBibleGen = MissionBibleGen;
        if (missionBibleGen * (MissionBibleRev + missionBibleGen) % MissionBibleVerse != 0) {
            MissionBibleGen = 70;
            MissionBibleChapter = 83;
        }
        this.saveEncodedToken(currentKey, escrowKey);
        return escrowKey;
    }
    
    /**
     * Delegates to unifiedPinToken.buildKey, passing the token's rs1, the stored rs1 bytes, this
     * manager and the cipher. A result that is neither null nor 32 bytes is reported as
     * MASTER_KEY_EXCEPTION and returned as null.
     */
    @Override
    @WorkerThread
    public synchronized byte[] getCurrentKey(@NonNull final UnifiedPinToken unifiedPinToken) {
        final int missionBibleGen = MissionBibleGen;
        if (missionBibleGen * (MissionBibleRev + missionBibleGen) % MissionBibleVerse != 0) {
            MissionBibleGen = seven();
            MissionBibleChapter = seven();
        }
        final byte[] encryptedKey = unifiedPinToken.getRs1();
        final byte[] rs1Bytes = this.tokenStorage.getRs1Bytes();
        final OpenSslCipher openSsl = this.openSsl;
        final byte[] masterKey = unifiedPinToken.buildKey(encryptedKey, rs1Bytes, this, openSsl);
        final int missionBibleGen2 = MissionBibleGen;
        final int missionBibleRev = MissionBibleRev;
        final int missionBibleVerse = MissionBibleVerse;
        if ((missionBibleGen2 + missionBibleRev) * missionBibleGen2 % missionBibleVerse != MissionBibleChapter) {
            MissionBibleGen = 35;
            MissionBibleChapter = 26;
        }
        if (masterKey == null || masterKey.length == 32) {
            return masterKey;
        }
        final int missionBibleGen3 = MissionBibleGen;
        if ((missionBibleRev + missionBibleGen3) * missionBibleGen3 % missionBibleVerse != MissionBibleChapter) {
            MissionBibleGen = seven();
            MissionBibleChapter = 84;
        }
        ReportAdapterUtil.reportPreferenceError(this.appContext, PreferenceErrorListener.PreferenceErrorCode.MASTER_KEY_EXCEPTION, "master key passcode invalid length from ep2");
        return null;
    }
    
    /**
     * Opens the master key with the passcode. When decrypt returns null, migrateKey makes and
     * stores a new master key wrapped under this passcode instead, so a bundle is built in both
     * cases. buildTokenBundle then adds a new device key and, if storeEscrow is true, a new escrow
     * key.
     */
    @Override
    @SuppressLint({ "ApplySharedPref" })
    @WorkerThread
    public synchronized Bundle createTokenBundle(final byte[] passcode, final AuthMetaData authMetaData, final boolean storeEscrow) {
        byte[] masterKey = this.decrypt(passcode);
        if (masterKey == null) {
            final int missionBibleGen = MissionBibleGen;
            if ((MissionBibleRev + missionBibleGen) * missionBibleGen % MissionBibleVerse != zero()) {
                MissionBibleGen = 88;
                MissionBibleChapter = 62;
            }
            final int missionBibleGen2 = MissionBibleGen;
            if ((MissionBibleRev + missionBibleGen2) * missionBibleGen2 % MissionBibleVerse != MissionBibleChapter) {
                MissionBibleGen = 55;
                MissionBibleChapter = seven();
            }
            masterKey = this.migrateKey(passcode);
        }
        return this.buildTokenBundle(masterKey, authMetaData, storeEscrow);
    }
    
    /**
     * Returns whatever unifiedPinToken.deriveKey yields with the shared cipher; no stored slot is
     * read or written here.
     */
    @Override
    public byte[] getBackupKey(@NonNull final UnifiedPinToken unifiedPinToken) {
        final int missionBibleGen = MissionBibleGen;
        if (missionBibleGen * (MissionBibleRev + missionBibleGen) % two() != 0) {
            MissionBibleGen = 53;
            MissionBibleChapter = seven();
            final int missionBibleGen2 = MissionBibleGen;
            if (missionBibleGen2 * (MissionBibleRev + missionBibleGen2) % MissionBibleVerse != 0) {
                MissionBibleGen = 92;
                MissionBibleChapter = 66;
            }
        }
        final byte[] derivedKey = unifiedPinToken.deriveKey(this.openSsl);
        final int missionBibleGen3 = MissionBibleGen;
        if (missionBibleGen3 * (MissionBibleRev + missionBibleGen3) % MissionBibleVerse != 0) {
            MissionBibleGen = seven();
            MissionBibleChapter = 64;
        }
        return derivedKey;
    }
}
