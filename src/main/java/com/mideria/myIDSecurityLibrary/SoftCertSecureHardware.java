/*
 * Encrypts and decrypts byte arrays with an AES key held in the Android keystore under an alias
 * built from the app's package name. The static setApplicationContext must run first, because it
 * sets the alias that every instance method reads. Each encrypt, decrypt or hardware check first
 * looks the key up and generates it, on API 23 and above, only when it is absent. Encrypted output
 * is a 4-byte big-endian IV length, then the IV, then the CBC ciphertext, and decryption parses
 * that same layout. Checked exceptions from the keystore and the cipher are caught and logged, so
 * callers get null or false instead.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;

final class SoftCertSecureHardware {
	private static final String ANDROID_SECURE_KEYSTORE = "AndroidKeyStore";
	private static final String ANDROID_CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding";
	private static final String SECURE_HARDWARE_KEY_TAG = ".secure.hardware.key";
	private static final String SECURE_HARDWARE_LOG_TAG = "secure.hardware.tag";
	private static Context mPackageContext;
	/**
	 * Static, so one alias is shared by all instances; it is null until setApplicationContext
	 * runs.
	 */
	private static String mKeyAlias;

	/**
	 * Returns the stored key, or a newly generated one when none exists under the alias. It
	 * returns null if both fail, for example below API 23.
	 */
	private SecretKey getSecureHardwareKey() {
		SecretKey key = restoreSecureHardwareKey();
		if (key == null)
			key = hardwareGenerateKeyPair();
		return key;
	}

	private SecretKey hardwareGenerateKeyPair() {
		SecretKey key = null;
		try {
			// Only generate the key where the keystore API exists - this means API 23 and above
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				KeyGenerator keyGenerator = KeyGenerator.getInstance(
						KeyProperties.KEY_ALGORITHM_AES, ANDROID_SECURE_KEYSTORE);

				// Configure it
				KeyGenParameterSpec keyGenSpec;
				// The key is limited to CBC with PKCS7 padding, which matches
				// ANDROID_CIPHER_ALGORITHM as used by both encrypt and decrypt.
				keyGenSpec = new KeyGenParameterSpec.Builder(
						mKeyAlias, KeyProperties.PURPOSE_ENCRYPT
						| KeyProperties.PURPOSE_DECRYPT)
						.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
						.build();

				// Generate the key
				keyGenerator.init(keyGenSpec);
				key = keyGenerator.generateKey();
				Log.d(SECURE_HARDWARE_LOG_TAG, "Hardware-Backed Keystore Supported: " + isInsideSecureHardware(key));
			}
		} catch (NoSuchAlgorithmException|NoSuchProviderException|InvalidAlgorithmParameterException nsa) {
			Log.e(SECURE_HARDWARE_LOG_TAG, nsa.getLocalizedMessage());
		}
		return key;
	}

	/**
	 * Asks the keystore provider for KeyInfo. Any exception, including one caused by a null key,
	 * yields false.
	 */
	private boolean isInsideSecureHardware(SecretKey key) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance(key.getAlgorithm(), ANDROID_SECURE_KEYSTORE);
			KeyInfo keyInfo = (KeyInfo)factory.getKeySpec(key, KeyInfo.class);
			return keyInfo.isInsideSecureHardware();
		} catch(Exception e) {
			return false;
		}
	}

	private SecretKey restoreSecureHardwareKey() {
		SecretKey key = null;
		try {
			KeyStore securefile = KeyStore.getInstance(ANDROID_SECURE_KEYSTORE);
			// The AndroidKeyStore must be loaded before it is queried. getKey returns null when no
			// entry exists under the alias.
			securefile.load(null);
			key = (SecretKey)securefile.getKey(mKeyAlias, null);
		} catch (IOException | CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException e) {
			Log.e(SECURE_HARDWARE_LOG_TAG, e.getLocalizedMessage());
		}
		return key;
	}

	public static void setApplicationContext(Context context) {
		mPackageContext = context;
		// Example: package "a.b" gives the alias "a.b.secure.hardware.key".
		mKeyAlias = mPackageContext.getPackageName() + SECURE_HARDWARE_KEY_TAG;
	}

	public boolean deleteSecureHardwareKey() {
		try {
			KeyStore securefile = KeyStore.getInstance(ANDROID_SECURE_KEYSTORE);
			securefile.load(null);
			// This returns true even if no entry existed. The next encrypt or decrypt then
			// generates a new key, so data encrypted before the deletion can no longer be
			// decrypted.
			securefile.deleteEntry(mKeyAlias);
			return true;
		} catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
			Log.e(SECURE_HARDWARE_LOG_TAG, e.getLocalizedMessage());
		}

		return false;
	}

	public byte[] hardwareDecryptData(byte[] cipherInData) {
		byte[] plainData = null;
		SecretKey key = getSecureHardwareKey();
		if (key == null)
			return null;
		try {
			ByteBuffer byteBuffer = ByteBuffer.wrap(cipherInData);
			// Reads the length prefix written by hardwareEncryptData, and only 16, the AES block
			// size, is accepted. This IllegalArgumentException is not caught, and neither is the
			// underflow thrown for input shorter than the header.
			int ivLen = byteBuffer.getInt();
			if (ivLen != 16)
				throw new IllegalArgumentException("invalid iv length");
			byte[] iv = new byte[ivLen];
			byteBuffer.get(iv);
			// Every byte after the IV is treated as ciphertext.
			byte[] encryptedData = new byte[byteBuffer.remaining()];
			byteBuffer.get(encryptedData);

			Cipher cipher = Cipher.getInstance(ANDROID_CIPHER_ALGORITHM);
			cipher.init(
					Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			plainData = cipher.doFinal(encryptedData);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
				| BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException e) {
			Log.e(SECURE_HARDWARE_LOG_TAG, e.getLocalizedMessage());
		}

		return plainData;
	}

	public byte[] hardwareEncryptData(byte[] plaintextData) {
		byte[] encryptedData = null;
		SecretKey key = getSecureHardwareKey();
		if (key == null)
			return null;

		try {
			Cipher cipher = Cipher.getInstance(ANDROID_CIPHER_ALGORITHM);
			// No IV is passed, so the provider creates a random one, which getIV then reads back
			// for the output header.
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] iv = cipher.getIV();
			byte[] ecryptedBytes = cipher.doFinal(plaintextData);

			// Example: 20 plaintext bytes pad to 32 ciphertext bytes, giving a buffer of 4 + 16 +
			// 32 = 52 bytes.
			ByteBuffer byteBuffer = ByteBuffer.allocate(4 + iv.length + ecryptedBytes.length);
			byteBuffer.putInt(iv.length);
			byteBuffer.put(iv);
			byteBuffer.put(ecryptedBytes);
			encryptedData = byteBuffer.array();
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
				| BadPaddingException | IllegalBlockSizeException e) {
			Log.e(SECURE_HARDWARE_LOG_TAG, e.getLocalizedMessage());
		}
		
		return encryptedData;
	}

	/**
	 * Looks up the key or creates it first, and returns false when no key can be obtained.
	 */
	public boolean isKeystoreHardwareBacked() {
		return isInsideSecureHardware(getSecureHardwareKey());
	}
}
