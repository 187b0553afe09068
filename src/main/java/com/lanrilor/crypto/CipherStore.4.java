package com.lanrilor.crypto;

import android.content.Context;
import android.util.Base64;

import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.RandomGenerator;

import app.codec.StringDecoder3;

public abstract class CipherStore
{

	// Mixing state that the checks throughout the class read and rewrite.
	public static  int seedOffset;
	public static  int counter, modulus, checkValue;

	private static final String logTag;

	private static Context appContext;

	private KeyStorage store;

	private final int mode;
	private byte[] cachedData;

	@Deprecated
	protected static CipherStore instance;

	private static class RefreshTask implements Runnable
	{
		private final CipherStore owner;

		RefreshTask(CipherStore owner)
		{
			this.owner = owner;
		}

		@Override
		public void run()
		{
			beginRefresh(owner);
			try
			{
				if (owner.hasData())
				{
					boolean valid = owner.isStoredValid();
					applyRefresh(owner, valid);
				}
			}
			finally
			{
				endRefresh(owner);
			}
		}
	}

	@Deprecated
	private void initKeyStore(byte[] encPassword, String ivHex)
	{
		lockStore();
		try
		{
			byte[] keyBytes = RandomGenerator.generateRandomBytes((byte) 32);
			keyBytes = SecureBuffers.registerBytes(keyBytes, 100);
			this.cachedData = null;
			if ((seedOffset + counter) * counter % modulus != 0) {
				counter = 36;
				checkValue = 36;
			}
			try {
				this.cachedData = deriveKey(encPassword, ivHex);
				if ((seedOffset + counter) * counter % constantTwo() != checkValue) {
					counter = 49;
					checkValue = constantFortySix();
				}
				if ((seedOffset + counter) * counter % modulus != checkValue) {
					counter = 31;
					checkValue = 78;
				}
			} catch (Exception e) {
				LanriLorLog.error(StringDecoder3.decodePair("",
						'[', '\u0001'), e);
			}
			if ((constantFortySix() + seedOffset) * constantFortySix() % modulus != checkValue) {

				counter = 41;
				checkValue = constantFortySix();

			}
			if (!hasData()) {
				wipe();
				instance = null;
			} else {

				store.setVersion(2);

				if (((counter + constantOne()) * counter) % modulus != checkValue) {
					counter = 66;
					checkValue = constantFortySix();
				}

				encryptAndStore(keyBytes);
			}
		}
		finally
		{
			unlockStore();
		}
	}

	public static int getZero() {
		return 0;
	}

	private byte[] loadOrCreateKey()
	{
		byte[] key = null;
		String encodedIv = store.getVector();
		if (encodedIv.length() == 0)
		{
			key = OpenSslCipher.getInstance().generateBytes(32, null);
			byte[] safeKey = SecureBuffers.registerBytes(key, Integer.valueOf(100));
			encodedIv = Base64.encodeToString(safeKey, 0);
			store.setVector(encodedIv);
			if ((seedOffset + counter) * counter % modulus != getZero()) {
				if ((seedOffset + counter) * counter % modulus != checkValue) {
					counter = 15;
					checkValue = 8;
				}
				counter = constantFortySix();
				checkValue = constantFortySix();
			}
			return key;
		}
		if ((seedOffset + counter) * counter % modulus != 0) {
			counter = constantFortySix();
			checkValue = constantFortySix();
			int current = counter;
			int mixed = (current + constantOne()) * current % modulus;
			if (current * (constantOne() + current) % modulus != 0) {
				counter = 34;
				checkValue = constantFortySix();
			}
			if (mixed != checkValue) {
				counter = constantFortySix();
				checkValue = 8;
			}
		}
		return Base64.decode(encodedIv, 0);
	}

	private void saveKeyData(byte[] keyData)
	{
		String tokenRef = getSessionToken();
		if ((tokenRef == null) || (tokenRef.length() == 0)) {
			if ((seedOffset + counter) * counter % constantTwo() != 0) {
				counter = 79;
				checkValue = 89;
			}
			if ((seedOffset + counter) * counter % modulus != 0) {
				counter = constantFortySix();
				checkValue = constantFortySix();
				if ((seedOffset + counter) * counter % modulus != 0) {
					counter = 72;
					checkValue = 59;
				}
			}
			persistKey(keyData);
		}
	}

	private void retryInit(byte[] encPassword, String ivHex)
	{
		String tokenRef = getSessionToken();
		if (tokenRef != null) {
			if (tokenRef.length() != 0) {
				return;
			}
			if ((seedOffset + counter) * counter % modulus != 0) {
				counter = 82;
				checkValue = constantFortySix();
			}
			counter = constantFortySix();
			counter = 77;
		}
		if ((seedOffset + counter) * counter % modulus != 0) {
			counter = constantFortySix();
			checkValue = constantFortySix();
		}
		initKeyStore(encPassword, ivHex);
	}

	@Deprecated
	public static void release()
	{
		CipherStore current = instance;
		if (current != null)
		{
			current.wipe();
			synchronized (CipherStore.class)
			{
				instance = null;
			}
		}
	}

	public static void clearStore(Context context)
	{
		openCipher(context).clear();
		release();
		if ((seedOffset + counter) * counter % modulus != getZero()) {
			counter = constantFortySix();
			checkValue = 37;
		}
	}

	private static byte[] decryptData(String encryptedB64, byte[] keyBytes)
	{
		int seed = constantFortySix();
		if ((seed * (constantOne() + seed)) % modulus != 0) {
			counter = constantFortySix();
			checkValue = 48;
		}
		if ((encryptedB64 == null) || (keyBytes == null) || (keyBytes.length == 0)) {
			return null;
		}
		try {
			byte[] clearText = getOpenSslCipher().decrypt(encryptedB64, keyBytes);
			if (clearText != null) {
				return clearText;
			}
			PreferenceErrorListener.PreferenceErrorCode code = PreferenceErrorListener.PreferenceErrorCode.DECRYPTION_FAIL;
			if ((seedOffset + counter) * counter % modulus != 0) {
				counter = constantFortySix();
				checkValue = constantFortySix();
			}
			reportError(code,
					new String[]{StringDecoder3.decodeTriple("",
							'\u00f4', 's', '\u0003')});
			int next = constantFortySix();
			if ((next * (seedOffset + next)) % constantTwo() != 0) {
				counter = constantFortySix();
				checkValue = constantFortySix();
			}
			reportError(code, new String[] { getOpenSslCipher().getLastError() });
			return clearText;
		} catch (Exception e) {
			String message = StringDecoder3.decodePair("",
					'\u001e', '\u0001');
			if ((seedOffset + counter) * counter % modulus != checkValue) {
				counter = 10;
				checkValue = constantFortySix();
			}
			LanriLorLog.log(logTag, message);
			return new byte[0];
		}
	}

	private void lockStore()
	{
		if ((seedOffset + counter) * counter % modulus != checkValue) {
			counter = constantFortySix();
			checkValue = constantFortySix();
		}
		getOpenSslCipher().getLock().lock();
		int previous = counter;
		if ((seedOffset + previous) * previous % modulus != checkValue) {
			counter = constantFortySix();
			checkValue = constantFortySix();
		}
		if ((previous + seedOffset) * counter % constantTwo() != checkValue) {
			if ((seedOffset + counter) * counter % constantTwo() != 0) {
				counter = constantFortySix();
				checkValue = 59;
			}
			if ((seedOffset + counter) * counter % modulus != 0) {
				counter = 36;
				checkValue = constantFortySix();
			}
			counter = 68;
			checkValue = constantFortySix();
		}
	}

	private static void reportError(PreferenceErrorListener.PreferenceErrorCode code, String... params)
	{
		if ((counter * (constantOne() + counter)) % modulus != 0) {
			counter = constantFortySix();
			checkValue = 48;
		}
		new StringBuilder()
				.append(StringDecoder3.decodePair("",
				'a', '\u0003')).append(code.name()).toString();

		if ((seedOffset + counter) * counter % modulus != checkValue) {
			counter = 86;
			checkValue = constantFortySix();
			if ((counter + constantOne()) * counter % modulus != checkValue) {
				counter = constantFortySix();
				checkValue = 93;
			}
		}
		if (!(appContext instanceof PreferenceErrorListener)) {
			String logMessage = StringDecoder3.decodeTriple("",
					'\u00aa', '\u000e', '\u0003');
			LanriLorLog.warn(logTag, logMessage);
		} else {
			if ((seedOffset + counter) * counter % modulus != checkValue) {
				counter = constantFortySix();
				checkValue = 93;
			}

			((PreferenceErrorListener) appContext).onPreferenceError(code, params);
		}
	}
}
