/*
 * Derives this device's AES secret key by PBKDF2, using the fingerprint's usage block as the
 * password and a 16-byte salt. The salt is stored spread through five parts, with random filler
 * around it. If the parts cannot be read or yield no key, a new salt is made, every available
 * identifier is enabled, and the parts are written. Later runs then rederive the same key for as
 * long as the flagged identifiers keep their values. The class is a singleton: setContext must be
 * called before the first getInstance.
 */
package com.solrator.identityGuard.mobilesc.sdk.crypto.android;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.crypto.common.ByteArrays;
import com.solrator.identityGuard.mobilesc.sdk.crypto.common.HmacPrf;
import com.solrator.identityGuard.mobilesc.sdk.crypto.common.Pbkdf2Deriver;
import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

import java.io.FileNotFoundException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class DeviceKeyManager {
	private static final String TAG = "";

	/**
	 * Read by the constructor; KeyPool's loadFromStorage and savePool set it just before each
	 * getInstance call.
	 */
	private static Context appContext;

	private SecretKey secretKey;

	private static final byte [] EMPTY_BYTES = new byte[] {};

	private static DeviceKeyManager instance = null;

	private DeviceKeyManager(int PBKDF2_ITERATIONS) throws Exception {
		DeviceFingerprint fp = new DeviceFingerprint(appContext);
		int i = fp.getSlot();
		byte[][] data;
		try {
			// Part 0 holds the usage flags written at creation; parts 1 to 4 each hold 16 bytes
			// with salt at the slot positions.
			data = FileReEncryptor.readParts(appContext, "", 5);
			byte[] usage = data[0];
			if (usage[0] != (byte)1) {
				throw new Exception("Unknown usage version " + usage[0]);
			}
			// Salt bytes are interleaved every 4th byte, starting at the device slot.
			byte[] seed = new byte[16];
			// Example: at slot 1, indexes 1, 5, 9 and 13 of each part, taken in part order, give
			// the 16 salt bytes.
			int index = 0;
			for (int cg=1; cg<5; cg++) {
				for (int cc=i; cc<16; cc+=4) {
					seed[index++] = data[cg][cc];
				}
			}
			// Using the stored flags, not current availability, keeps the password the same as at
			// creation while each flagged identifier keeps its value.
			fp.applyUsage(usage);

			SecretKey sessionKey = deriveKey(ByteArrays.combine(EMPTY_BYTES, fp.getUsageBlock()), seed,
					PBKDF2_ITERATIONS, 16);

			this.secretKey = sessionKey;
		} catch (FileNotFoundException fnfEx) {
			// Expected if we can't find it!
		} catch (Exception getSaltEx) {
			// Any other read or parse error is logged and falls through to making a new key, which
			// overwrites the stored parts.
			SdkLog.error(TAG, "Error loading Salt information.", getSaltEx);
		}
		// Also reached when deriveKey returned null.
		if (this.secretKey == null) {
			try {
				byte [] randomBytes = new byte[16];
				SecureRandom random = new SecureRandom();
				random.nextBytes(randomBytes);
				byte [] randomData = new byte[16*3];
				random.nextBytes(randomData);
				byte[][] parts = new byte[5][];
				int rdOffset = 0;
				int rbOffset = 0;
				for (int cg=1; cg<5; cg++) {
					parts[cg] = new byte[16];
					for (int cc=0; cc<16; cc++) {
						// Positions congruent to the slot modulo 4 take the 16 salt bytes, four
						// per part; the other 12 per part take the 48 filler bytes. A negative
						// remainder for cc < i is never 0, so the layout matches the read loop.
						if ((cc-i)%4 != 0) {
							parts[cg][cc] = randomData[rdOffset++];
						} else {
							parts[cg][cc] = randomBytes[rbOffset++];
						}
					}
				}
				fp.buildUsage();
				SecretKey sessionKey = deriveKey(ByteArrays.combine(EMPTY_BYTES, fp.getUsageBlock()), randomBytes,
						PBKDF2_ITERATIONS, 16);

				this.secretKey = sessionKey;
				// Storing the flags in part 0 lets the read path rebuild the same usage block.
				parts[0] = fp.getUsage();
				FileReEncryptor.writeParts(appContext, "", parts);
			} catch (Exception getKey) {
				SdkLog.error(TAG, "Error generating new key.", getKey);
				// The exception leaves getInstance without setting instance, so a later call tries
				// again.
				throw getKey;
			}
		}
	}

	public static synchronized DeviceKeyManager getInstance() throws Exception {
		if (instance == null) {
			// Iteration count is part of the derivation; changing it makes stored parts yield a
			// different key.
			instance = new DeviceKeyManager(500);
		}	
		return instance;
	}

	private SecretKey deriveKey(byte [] textPassword, byte[] salt, int keyDerivationIterations,
			int keyLengthInBytes) {
		// Each byte is cast to one char with sign extension, so byte -1 becomes char 0xFFFF.
		char [] password = new char[textPassword.length];
		for (int i=0; i<textPassword.length; i++) {
			password[i]=(char)textPassword[i];
		}
		try {
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("");
			KeySpec keySpec = new PBEKeySpec(password, salt, keyDerivationIterations,
					keyLengthInBytes * 8);
			SecretKey sk = secretKeyFactory.generateSecret(keySpec);
			return new SecretKeySpec(sk.getEncoded(), "AES");
		} catch (NoSuchAlgorithmException ex) {
			SdkLog.error(TAG, "No Such Algorithm", ex);
			// If the factory algorithm is missing, the bundled PBKDF2 with HmacPrf derives the key
			// from the raw bytes instead.
			Pbkdf2Deriver pbkdf2 = new Pbkdf2Deriver();
			pbkdf2.setPrf(new HmacPrf());
			byte [] sc = pbkdf2.deriveKey(textPassword, salt, keyDerivationIterations, keyLengthInBytes);
			return new SecretKeySpec(sc, "AES");
		} catch (InvalidKeySpecException ex) {
			SdkLog.error(TAG, "InvalidKeySpec", ex);
		}
		// Reached after InvalidKeySpecException; the null makes the constructor generate new
		// parts.
		return null;
	}

	public static void setContext(Context appCtx) {
		appContext = appCtx;
	}

	public SecretKey getSecretKey() {
		return secretKey;
	}
}
