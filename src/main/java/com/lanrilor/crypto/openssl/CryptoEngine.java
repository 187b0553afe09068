/*
 * Declares, with no implementation of its own, a set of byte-array crypto operations: key
 * wrapping, block, text, stream and file encryption, hashing, signing, key derivation and byte
 * helpers, plus hooks that take an Android Context for setup, assets and device details. It holds
 * no state; results, error handling and any needed call order all come from the implementing
 * class, so callers can rely only on these signatures.
 */
package com.lanrilor.crypto.openssl;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.security.PrivateKey;
import java.util.concurrent.locks.Lock;

public interface CryptoEngine {

	/**
	 * Interface fields are implicitly public, static and final, so EMPTY is a compile-time
	 * constant that the compiler inlines into each caller.
	 */
	public static final String EMPTY = "";

	byte[] wrapKey(byte[] keyToEncrypt, String type, String padding, String hashAlgorithm);

	@Deprecated
	byte[] decodeHex(String arg);

	byte[] encryptBlock(byte[] toEncrypt, String filePath, String passwordAlias);

	byte[] decryptBlock(byte[] value, String filePath, String password);

    byte[] encrypt(byte[] plainText, String key, String algorithm);

    byte[] decrypt(byte[] decodeHex, String key, String algorithm);

    void initialize(Context context);

	/**
	 * Returns a java.util.concurrent.locks.Lock, so the usual pattern applies: call lock() on it
	 * and call unlock() in a finally block so that an exception cannot leave it held.
	 */
	Lock lock();

    void encryptFile(File src, File dest,  byte[] key, int algorithm);

    @Deprecated
    byte[] readEncrypted(String filePath, String password, String algorithm);

    void copyFile(File src, File dest);

    void encryptStream(File src, File dest,  byte[] key);

    /**
     * Taking the password as char[] rather than String lets the caller overwrite it once the key
     * is derived, which an immutable String would not allow.
     */
    byte[] deriveKey(char[] password, byte[] salt, int iterNum);

    @Deprecated
    byte[] readFile(String filePath, String password);

    byte[] encryptWithPassword(byte[] id, String password);

    boolean isAvailable(String aesCrypto);

    byte[] transform(int mode, byte[] data, int len, boolean fileMode, byte[] key, byte[] iv, int algorithm);

    byte[] transformToFile(int mode, byte[] data, int len, boolean fileMode, byte[] key, byte[] iv, File target);

    byte[] seal(byte[] data, byte[] key, String keyAlgorithm, boolean sign);

    byte[] decryptWith(byte[] cipherText, String arg2, String arg3);

    byte[] combine(byte[] keyData, byte[] password, byte[] salt);

    byte[] inflate(byte[] data);

    @Deprecated
    byte[] decodeLegacy(byte[] data, String passwordAlias);

    boolean matchesKey(String decode, String decoded);

    boolean isValidKey(String alias, byte[] id);

    boolean verifyText(String signature, String publicKey, String signatureAlgorithm, String data);

    byte[] signData(byte[] data, byte[] privateKey, String signatureAlgorithm);

    byte[] unwrapKey(byte[] keyToDecrypt, byte[] publicKey);

    byte[] unsign(byte[] unwrapped, byte[] key);

    String[] splitText(byte[] encryptedData, String key);

    String decodeText(byte[] data, String key);

    boolean checkSignature(byte[] decrypted);

    void wipe(byte[] unsignedData);

    byte[] readChunk(File source, byte[] key, byte[] seed, long offset, int size);

    byte[] concat(@NonNull byte[] a, @NonNull byte[] b);

    byte[] loadAsset(@Nullable String seed, Context context);

    @Deprecated
    void copyWithPassword(File source, File target, String secret, int key);

    @Deprecated
    void encryptFileLegacy(File source, File target, String secret);

    byte[] xor(byte[] hashedKey, byte[] sign);

    boolean equalsSafe(String a, String b);

    boolean isValid(byte[] bytes);

    byte[] append(@NonNull byte[] source, @NonNull byte[] dest);

    byte[] randomBytes();

    byte[] readBytes(String arg2, int arg3);

    byte[] encryptKey(byte[] data, byte[] key);

    byte[] streamBlock(int arg1, byte[] arg2, byte[] arg3, long arg4, int arg5);

    byte[] pad(byte[] data, byte[] type, int padding);

    byte[] mix(byte[] body, byte[] padding);

    byte[] mac(byte[] data, byte[] key);

    byte[] reverse(byte[] padded);

    byte[] cipherBlock(byte[] digest, byte[] key, int algorithm);

    byte[] digest(byte[] name);

    /**
     * The algorithm is picked from the OpenSSLHashAlgorithms enum, whose value field holds the int
     * code for each choice.
     */
    byte[] hashFile(File source, OpenSSLHashAlgorithms algorithm);

    byte[] derive(byte[] password, byte[] salt);

    Object[] splitFields(byte[] body);

    byte[] decryptAes(byte[] encrypted, byte[] key, byte[] iv);

    byte[] encryptWith(byte[] plaintext, String arg2, String arg3);

    @Deprecated
    byte[] encryptLegacy(byte[] key, String secret);

    byte[] decryptWithPrivateKey(byte[] string, PrivateKey pkey);

    String formatKey(byte[] bytes, byte[] keyExpected, short mode);

    @Deprecated
    String hashString(String plainMessage);

    String encodeHex(byte[] digest);

    @Deprecated
    String encodeLegacy(byte[] data);

    @Deprecated
    byte[] decryptLegacy(byte[] encryptedData, String secret);

	@Deprecated
	String deviceId(Context context);

	@Deprecated
	String deviceName(Context paramContext);

	@Deprecated
	String normalize(String cipher);

	String version();

	@Deprecated
	String hashToString(byte[] data, String salt);

	@Deprecated
	byte[] encodeKey(String keyData, byte[] passwordAlias);

	@Deprecated
	byte[] deriveKeyLegacy(String password, byte[] salt, int iterations);

	@Deprecated
	String hashPair(String key, String s2);

	@Deprecated
	String encryptText(String data, String key);

	@Deprecated
	String decryptText(String data, String key);

	byte[] process(byte[] data, byte[] key);
}
